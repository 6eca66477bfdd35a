// Stand-in for the ohNet control point (in-process network, see DESIGN.md), publishing side:
// answers the actions invoked on a DvDevice.
package org.openhome.net.controlpoint;

public interface DvInvocationHandler
{
    /**
     * Perform an action. Runs on an invocation thread of the network.
     * @param service  the service's name, e.g. "Monitor"
     * @param action   the action's name, e.g. "GetLogData"
     * @param inputs   the inputs in parameter order: Long for uint, String for string
     * @return the outputs in parameter order (Number or String; null when there are none)
     * @throws DvActionError to fail with a chosen code; any other exception fails with 501
     */
    Object[] invokeAction(String service, String action, Object[] inputs) throws Exception;
}
