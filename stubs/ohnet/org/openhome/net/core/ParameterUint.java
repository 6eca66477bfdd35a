// Stand-in for the ohNet control point (in-process network, see DESIGN.md): an unsigned 32-bit
// parameter; values outside 0..0xFFFFFFFF are refused when an invocation is made.
package org.openhome.net.core;

public class ParameterUint extends Parameter
{
    public ParameterUint(String name)
    {
        super(name);
    }
}
