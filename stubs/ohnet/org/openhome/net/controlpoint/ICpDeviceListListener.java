// Stand-in for the ohNet control point (in-process network, see DESIGN.md): device list
// callbacks, delivered on the network's event thread.
package org.openhome.net.controlpoint;

public interface ICpDeviceListListener
{
    void deviceAdded(CpDevice device);

    void deviceRemoved(CpDevice device);
}
