// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a declared action
// parameter.
package org.openhome.net.core;

public abstract class Parameter
{
    private final String iName;

    protected Parameter(String name)
    {
        iName = name;
    }

    public String getName()
    {
        return iName;
    }
}
