// Stand-in for the ohNet control point (in-process network, see DESIGN.md): an unsigned 32-bit
// argument.
package org.openhome.net.controlpoint;

import org.openhome.net.core.ParameterUint;

public class ArgumentUint extends Argument
{
    private long iValue;

    public ArgumentUint(ParameterUint parameter)
    {
        super(parameter);
    }

    public ArgumentUint(ParameterUint parameter, long value)
    {
        super(parameter);
        iValue = value;
    }

    long getValue()
    {
        return iValue;
    }

    Object toWire()
    {
        return Long.valueOf(checkRange(iValue));
    }

    void fromWire(Object value)
    {
        if (value instanceof Number)
        {
            iValue = checkRange(((Number)value).longValue());
        }
        else if (value instanceof String)
        {
            iValue = checkRange(Long.parseLong(((String)value).trim()));
        }
        else
        {
            throw new IllegalArgumentException(getParameter().getName() + ": not a number: " + value);
        }
    }

    private long checkRange(long value)
    {
        if (value < 0 || value > 0xFFFFFFFFL)
        {
            throw new IllegalArgumentException(getParameter().getName() + ": " + value + " is not a uint");
        }
        return value;
    }
}
