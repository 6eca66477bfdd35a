// Stand-in for the ohNet control point (in-process network, see DESIGN.md): property change
// callback.
package org.openhome.net.controlpoint;

public interface IPropertyChangeListener
{
    void notifyChange();
}
