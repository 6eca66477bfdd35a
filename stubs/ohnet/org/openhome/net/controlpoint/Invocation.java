// Stand-in for the ohNet control point (in-process network, see DESIGN.md): one call of an
// action. While its listener runs, the handle passed to it reads the result through the static
// methods.
package org.openhome.net.controlpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.openhome.net.core.Action;

public class Invocation
{
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Invocation> sCompleting = new ConcurrentHashMap<Long, Invocation>();

    private final CpService iService;
    private final Action iAction;
    private final ICpProxyListener iListener;
    private final List<Argument> iInputs = new ArrayList<Argument>();
    private final List<Argument> iOutputs = new ArrayList<Argument>();
    private ProxyError iError;

    Invocation(CpService service, Action action, ICpProxyListener listener)
    {
        iService = service;
        iAction = action;
        iListener = listener;
    }

    public void addInput(Argument argument)
    {
        iInputs.add(argument);
    }

    public void addOutput(Argument argument)
    {
        iOutputs.add(argument);
    }

    /** The error the invocation failed with, or null on success. */
    public static ProxyError error(long handle)
    {
        return find(handle).iError;
    }

    public static long getOutputUint(long handle, int index)
    {
        return ((ArgumentUint)find(handle).iOutputs.get(index)).getValue();
    }

    public static String getOutputString(long handle, int index)
    {
        return ((ArgumentString)find(handle).iOutputs.get(index)).getValue();
    }

    private static Invocation find(long handle)
    {
        Invocation invocation = sCompleting.get(handle);
        if (invocation == null)
        {
            throw new IllegalStateException("no invocation completing with handle " + handle);
        }
        return invocation;
    }

    CpService getService()
    {
        return iService;
    }

    Action getAction()
    {
        return iAction;
    }

    List<Argument> getInputs()
    {
        return iInputs;
    }

    List<Argument> getOutputs()
    {
        return iOutputs;
    }

    /**
     * Record the outcome and run the listener with a fresh handle, valid until it returns.
     */
    void complete(ProxyError error)
    {
        iError = error;
        long handle = sNextHandle.getAndIncrement();
        sCompleting.put(handle, this);
        try
        {
            iListener.callbackAsyncComplete(handle);
        }
        finally
        {
            sCompleting.remove(handle);
        }
    }
}
