// Stand-in for the ohNet control point (in-process network, see DESIGN.md): base of the service
// proxies. Holds the service the invocations go to and the evented properties that a
// subscription fills.
package org.openhome.net.controlpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.openhome.net.core.Property;

public class CpProxy implements ICpProxy
{
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    protected CpService iService;
    protected long iHandle;

    private final CpDevice iDevice;
    private final List<Property> iProperties = new ArrayList<Property>();
    private final ReentrantLock iPropertyLock = new ReentrantLock();
    private volatile IPropertyChangeListener iInitialEvent;
    private boolean iDisposed;                 // guarded by Network.LOCK
    Network.Subscription iSubscription;        // guarded by Network.LOCK

    public CpProxy(String domain, String name, int version, CpDevice device)
    {
        device.addRef();
        iDevice = device;
        iService = new CpService(device, domain, name, version);
        iHandle = sNextHandle.getAndIncrement();
    }

    protected void addProperty(Property property)
    {
        iPropertyLock.lock();
        try
        {
            iProperties.add(property);
        }
        finally
        {
            iPropertyLock.unlock();
        }
    }

    protected void reportEvent(IPropertyChangeListener listener)
    {
        if (listener != null)
        {
            listener.notifyChange();
        }
    }

    protected void propertyReadLock()
    {
        iPropertyLock.lock();
    }

    protected void propertyReadUnlock()
    {
        iPropertyLock.unlock();
    }

    /**
     * Unsubscribe, fail later invocations and release the device. A second call does nothing.
     */
    protected void disposeProxy()
    {
        synchronized (Network.LOCK)
        {
            if (iDisposed)
            {
                return;
            }
            iDisposed = true;
            Network.unsubscribe(this);
        }
        iService.dispose();
        iDevice.removeRef();
    }

    /**
     * Deliver the current evented values, then fire the initial event; later changes fire the
     * properties' listeners. Nothing happens if the device or service is no longer there.
     */
    public void subscribe()
    {
        synchronized (Network.LOCK)
        {
            if (!iDisposed)
            {
                Network.subscribe(this);
            }
        }
    }

    public void unsubscribe()
    {
        Network.unsubscribe(this);
    }

    public void setPropertyInitialEvent(IPropertyChangeListener listener)
    {
        iInitialEvent = listener;
    }

    CpService getService()
    {
        return iService;
    }

    /**
     * Store delivered values in the properties of the same names; runs on the event thread.
     */
    void deliver(Map<String, Object> values, boolean initial)
    {
        List<Property> changed = new ArrayList<Property>();
        iPropertyLock.lock();
        try
        {
            for (Property property : iProperties)
            {
                if (values.containsKey(property.getName()))
                {
                    try
                    {
                        property.update(values.get(property.getName()));
                        changed.add(property);
                    }
                    catch (RuntimeException e)
                    {
                        // a value of the wrong type is dropped, as a malformed event would be
                    }
                }
            }
        }
        finally
        {
            iPropertyLock.unlock();
        }
        if (initial)
        {
            reportEvent(iInitialEvent);
        }
        else
        {
            for (Property property : changed)
            {
                property.reportChange();
            }
        }
    }
}
