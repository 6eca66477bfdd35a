// Stand-in for the ohNet control point (in-process network, see DESIGN.md): marker for proxies.
package org.openhome.net.controlpoint;

public interface ICpProxy
{
}
