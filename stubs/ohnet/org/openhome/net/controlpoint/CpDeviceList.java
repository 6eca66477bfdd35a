// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a device list that
// matches on the device type or on one of the device's service types.
package org.openhome.net.controlpoint;

class CpDeviceList implements ICpDeviceList
{
    private final boolean iByDeviceType;
    private final String iDomain;
    private final String iType;
    private final int iVersion;
    private final ICpDeviceListListener iListener;
    private volatile boolean iDestroyed;

    CpDeviceList(boolean byDeviceType, String domain, String type, int version,
                 ICpDeviceListListener listener)
    {
        iByDeviceType = byDeviceType;
        iDomain = Network.normalizeDomain(domain);
        iType = type;
        iVersion = version;
        iListener = listener;
    }

    public void refresh()
    {
        Network.refresh(this);
    }

    public void destroy()
    {
        iDestroyed = true;
        Network.destroy(this);
    }

    boolean isDestroyed()
    {
        return iDestroyed;
    }

    ICpDeviceListListener getListener()
    {
        return iListener;
    }

    boolean matches(DvDevice device)
    {
        if (iByDeviceType)
        {
            return device.isType(iDomain, iType, iVersion);
        }
        return device.findService(iDomain, iType, iVersion) != null;
    }
}
