// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a string evented
// value ("" until the first event).
package org.openhome.net.core;

import org.openhome.net.controlpoint.IPropertyChangeListener;

public class PropertyString extends Property
{
    private volatile String iValue = "";

    public PropertyString(String name, IPropertyChangeListener listener)
    {
        super(name, listener);
    }

    public String getValue()
    {
        return iValue;
    }

    protected void setValue(Object value)
    {
        iValue = (value == null) ? "" : value.toString();
    }
}
