// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a string argument
// (null is sent as "").
package org.openhome.net.controlpoint;

import org.openhome.net.core.ParameterString;

public class ArgumentString extends Argument
{
    private String iValue = "";

    public ArgumentString(ParameterString parameter)
    {
        super(parameter);
    }

    public ArgumentString(ParameterString parameter, String value)
    {
        super(parameter);
        iValue = (value == null) ? "" : value;
    }

    String getValue()
    {
        return iValue;
    }

    Object toWire()
    {
        if (!((ParameterString)getParameter()).isAllowed(iValue))
        {
            throw new IllegalArgumentException(getParameter().getName() + ": value not allowed: " + iValue);
        }
        return iValue;
    }

    void fromWire(Object value)
    {
        iValue = (value == null) ? "" : value.toString();
    }
}
