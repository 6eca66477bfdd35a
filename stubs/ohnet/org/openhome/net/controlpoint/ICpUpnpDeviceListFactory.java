// Stand-in for the ohNet control point (in-process network, see DESIGN.md): makes device lists.
package org.openhome.net.controlpoint;

public interface ICpUpnpDeviceListFactory
{
    /** Devices whose device type is domain:deviceType with at least this version. */
    ICpDeviceList createListDeviceType(String domain, String deviceType, int version,
                                       ICpDeviceListListener listener);

    /** Devices with a service domain:serviceType with at least this version. */
    ICpDeviceList createListServiceType(String domain, String serviceType, int version,
                                        ICpDeviceListListener listener);

    /** Refuse further lists; lists already made stay live. */
    void dispose();
}
