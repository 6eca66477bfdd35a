// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a property change
// listener that does nothing unless notifyChange is overridden.
package org.openhome.net.controlpoint;

public class PropertyChangeListener implements IPropertyChangeListener
{
    public PropertyChangeListener()
    {
    }

    public void notifyChange()
    {
    }
}
