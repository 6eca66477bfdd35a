// Stand-in for the ohNet control point (in-process network, see DESIGN.md): the service of a
// device a proxy talks to, matched by domain, name and version.
package org.openhome.net.controlpoint;

import org.openhome.net.core.Action;

public class CpService
{
    private final CpDevice iDevice;
    private final String iDomain;
    private final String iName;
    private final int iVersion;
    private volatile boolean iDisposed;

    CpService(CpDevice device, String domain, String name, int version)
    {
        iDevice = device;
        iDomain = Network.normalizeDomain(domain);
        iName = name;
        iVersion = version;
    }

    public Invocation getInvocation(Action action, ICpProxyListener listener)
    {
        return new Invocation(this, action, listener);
    }

    /**
     * Send the invocation; it always completes through its listener, on an invocation thread.
     */
    public void invokeAction(Invocation invocation)
    {
        Network.invoke(invocation);
    }

    CpDevice getDevice()
    {
        return iDevice;
    }

    String getDomain()
    {
        return iDomain;
    }

    String getName()
    {
        return iName;
    }

    int getVersion()
    {
        return iVersion;
    }

    boolean isDisposed()
    {
        return iDisposed;
    }

    void dispose()
    {
        iDisposed = true;
    }
}
