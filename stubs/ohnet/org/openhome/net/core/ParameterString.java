// Stand-in for the ohNet control point (in-process network, see DESIGN.md): a string parameter,
// optionally limited to a list of allowed values (an empty list allows any value).
package org.openhome.net.core;

import java.util.ArrayList;
import java.util.List;

public class ParameterString extends Parameter
{
    private final List<String> iAllowedValues = new ArrayList<String>();

    public ParameterString(String name, List allowedValues)
    {
        super(name);
        if (allowedValues != null)
        {
            for (Object value : allowedValues)
            {
                iAllowedValues.add(String.valueOf(value));
            }
        }
    }

    /**
     * True if the value may be passed for this parameter.
     */
    public boolean isAllowed(String value)
    {
        return iAllowedValues.isEmpty() || iAllowedValues.contains(value);
    }
}
