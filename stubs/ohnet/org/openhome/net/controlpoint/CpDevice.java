// Stand-in for the ohNet control point (in-process network, see DESIGN.md): one appearance of a
// published device on the network. The network holds a reference while the device is published;
// each list callback holds one while it runs, so a listener that wants to keep it must addRef.
package org.openhome.net.controlpoint;

public class CpDevice
{
    private final String iUdn;
    private DvDevice iDevice;      // guarded by Network.LOCK; null once released after removal
    private boolean iRemoved;      // guarded by Network.LOCK
    private int iRefCount = 1;     // guarded by Network.LOCK; the network's reference

    CpDevice(String udn, DvDevice device)
    {
        iUdn = udn;
        iDevice = device;
    }

    public String getUdn()
    {
        return iUdn;
    }

    public void addRef()
    {
        synchronized (Network.LOCK)
        {
            if (iRefCount == 0)
            {
                throw new IllegalStateException("device " + iUdn + " already released");
            }
            iRefCount++;
        }
    }

    public void removeRef()
    {
        synchronized (Network.LOCK)
        {
            if (iRefCount == 0)
            {
                throw new IllegalStateException("device " + iUdn + " already released");
            }
            iRefCount--;
            if (iRefCount == 0)
            {
                iDevice = null;
            }
        }
    }

    /** The published device, or null once it has been taken off the network. Caller holds LOCK. */
    DvDevice published()
    {
        return iRemoved ? null : iDevice;
    }

    /** Caller holds LOCK. */
    void markRemoved()
    {
        iRemoved = true;
    }

    public String toString()
    {
        return "CpDevice[" + iUdn + "]";
    }
}
