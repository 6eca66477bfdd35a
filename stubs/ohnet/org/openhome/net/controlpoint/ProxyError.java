// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a failed invocation.
// The codes the network uses are listed in Network.
package org.openhome.net.controlpoint;

public class ProxyError extends RuntimeException
{
    private final int iErrorCode;
    private final String iErrorDescription;

    public ProxyError(int code, String description)
    {
        super("Error " + code + (description != null ? " [" + description + "]" : ""));
        iErrorCode = code;
        iErrorDescription = description;
    }

    public int getErrorCode()
    {
        return iErrorCode;
    }

    public String getErrorDescription()
    {
        return iErrorDescription;
    }
}
