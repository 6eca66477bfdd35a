// Stand-in for the ohNet control point (in-process network, see DESIGN.md): base of the helpers
// that turn begin/end invocations into blocking calls.
package org.openhome.net.controlpoint;

public abstract class SyncProxyAction
{
    private final Object iLock = new Object();
    private boolean iComplete;
    private ProxyError iError;

    private final ICpProxyListener iListener = new ICpProxyListener() {
        public void callbackAsyncComplete(long asyncHandle)
        {
            ProxyError error = null;
            try
            {
                completeRequest(asyncHandle);
            }
            catch (ProxyError e)
            {
                error = e;
            }
            catch (RuntimeException e)
            {
                error = new ProxyError(501, "Action Failed: " + e);
            }
            synchronized (iLock)
            {
                iError = error;
                iComplete = true;
                iLock.notifyAll();
            }
        }
    };

    protected SyncProxyAction()
    {
    }

    public ICpProxyListener getListener()
    {
        return iListener;
    }

    /** Block until the invocation has completed. */
    public void waitToComplete()
    {
        boolean interrupted = false;
        synchronized (iLock)
        {
            while (!iComplete)
            {
                try
                {
                    iLock.wait();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Throw the error the invocation completed with, if any. */
    public void reportError()
    {
        ProxyError error;
        synchronized (iLock)
        {
            error = iError;
        }
        if (error != null)
        {
            throw error;
        }
    }

    /** Read the result through the proxy's end method; a ProxyError it throws is kept. */
    protected abstract void completeRequest(long asyncHandle);
}
