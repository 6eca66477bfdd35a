// Stand-in for the ohNet control point (in-process network, see DESIGN.md), publishing side:
// thrown by a DvInvocationHandler to fail an action with this code and description, which the
// caller receives as a ProxyError.
package org.openhome.net.controlpoint;

public class DvActionError extends RuntimeException
{
    private final int iCode;
    private final String iDescription;

    public DvActionError(int code, String description)
    {
        super(description);
        iCode = code;
        iDescription = description;
    }

    public int getCode()
    {
        return iCode;
    }

    public String getDescription()
    {
        return iDescription;
    }
}
