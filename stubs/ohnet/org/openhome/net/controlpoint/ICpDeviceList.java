// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a live list of
// matching devices, reported to its ICpDeviceListListener.
package org.openhome.net.controlpoint;

public interface ICpDeviceList
{
    /** Report every matching device on the network again through deviceAdded. */
    void refresh();

    /** Stop reporting; callbacks not yet delivered are dropped. */
    void destroy();
}
