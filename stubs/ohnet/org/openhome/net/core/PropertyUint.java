// Stand-in for the ohNet control point (in-process network, see DESIGN.md): an unsigned 32-bit
// evented value, read as long.
package org.openhome.net.core;

import org.openhome.net.controlpoint.IPropertyChangeListener;

public class PropertyUint extends Property
{
    private volatile long iValue;

    public PropertyUint(String name, IPropertyChangeListener listener)
    {
        super(name, listener);
    }

    public long getValue()
    {
        return iValue;
    }

    protected void setValue(Object value)
    {
        long v = (value instanceof Number) ? ((Number)value).longValue()
                                           : Long.parseLong(String.valueOf(value).trim());
        iValue = v & 0xFFFFFFFFL;
    }
}
