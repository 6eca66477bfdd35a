// Stand-in for the ohNet control point (in-process network, see DESIGN.md): told when an
// invocation completes; the handle is valid for Invocation's static readers during the call.
package org.openhome.net.controlpoint;

public interface ICpProxyListener
{
    void callbackAsyncComplete(long asyncHandle);
}
