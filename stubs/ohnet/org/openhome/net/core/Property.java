// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a proxy's copy of an
// evented state variable, updated by the network and reported through its change listener.
package org.openhome.net.core;

import org.openhome.net.controlpoint.IPropertyChangeListener;

public abstract class Property
{
    private final String iName;
    private final IPropertyChangeListener iListener;
    private volatile boolean iDestroyed;

    protected Property(String name, IPropertyChangeListener listener)
    {
        iName = name;
        iListener = listener;
    }

    public String getName()
    {
        return iName;
    }

    /**
     * After destroy the property takes no more values and reports no more changes.
     */
    public void destroy()
    {
        iDestroyed = true;
    }

    /**
     * Store a value delivered by the network (a Number or a String). Used by CpProxy.
     */
    public void update(Object value)
    {
        if (!iDestroyed)
        {
            setValue(value);
        }
    }

    /**
     * Run the listener given to the constructor. Used by CpProxy for a changed value.
     */
    public void reportChange()
    {
        if (!iDestroyed && iListener != null)
        {
            iListener.notifyChange();
        }
    }

    protected abstract void setValue(Object value);
}
