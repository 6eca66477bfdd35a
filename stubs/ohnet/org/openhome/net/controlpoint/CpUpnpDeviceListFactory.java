// Stand-in for the ohNet control point (in-process network, see DESIGN.md): the device list
// factory over the in-process network.
package org.openhome.net.controlpoint;

public class CpUpnpDeviceListFactory implements ICpUpnpDeviceListFactory
{
    private volatile boolean iDisposed;

    public CpUpnpDeviceListFactory()
    {
    }

    public ICpDeviceList createListDeviceType(String domain, String deviceType, int version,
                                              ICpDeviceListListener listener)
    {
        checkNotDisposed();
        // Finds only devices published through DvDevice in this JVM, where ohNet searches the LAN
        // by UPnP discovery.
        return Network.createList(true, domain, deviceType, version, listener);
    }

    public ICpDeviceList createListServiceType(String domain, String serviceType, int version,
                                               ICpDeviceListListener listener)
    {
        checkNotDisposed();
        return Network.createList(false, domain, serviceType, version, listener);
    }

    public void dispose()
    {
        iDisposed = true;
    }

    private void checkNotDisposed()
    {
        if (iDisposed)
        {
            throw new IllegalStateException("device list factory disposed");
        }
    }
}
