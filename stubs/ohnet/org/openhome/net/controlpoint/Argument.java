// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a value passed to or
// returned from an invocation, typed by its parameter.
package org.openhome.net.controlpoint;

import org.openhome.net.core.Parameter;

public abstract class Argument
{
    private final Parameter iParameter;

    Argument(Parameter parameter)
    {
        iParameter = parameter;
    }

    Parameter getParameter()
    {
        return iParameter;
    }

    /** The value as sent to the device (Long or String); IllegalArgumentException if invalid. */
    abstract Object toWire();

    /** Store a value returned by the device; IllegalArgumentException if it doesn't fit. */
    abstract void fromWire(Object value);
}
