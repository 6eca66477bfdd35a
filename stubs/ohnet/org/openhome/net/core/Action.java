// Stand-in for the ohNet control point (in-process network, see DESIGN.md): an action's name and
// its input and output parameters, in declaration order.
package org.openhome.net.core;

import java.util.ArrayList;
import java.util.List;

public class Action
{
    private final String iName;
    private final List<Parameter> iInputs = new ArrayList<Parameter>();
    private final List<Parameter> iOutputs = new ArrayList<Parameter>();

    public Action(String name)
    {
        iName = name;
    }

    public String getName()
    {
        return iName;
    }

    public synchronized void addInputParameter(Parameter parameter)
    {
        iInputs.add(parameter);
    }

    public synchronized void addOutputParameter(Parameter parameter)
    {
        iOutputs.add(parameter);
    }

    public synchronized Parameter getInputParameter(int index)
    {
        return iInputs.get(index);
    }

    public synchronized Parameter getOutputParameter(int index)
    {
        return iOutputs.get(index);
    }

    /**
     * Drop the parameters; the action can no longer be used to build invocations.
     */
    public synchronized void destroy()
    {
        iInputs.clear();
        iOutputs.clear();
    }
}
