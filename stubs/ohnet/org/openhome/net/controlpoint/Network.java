// Stand-in for the ohNet control point (in-process network, see DESIGN.md): the network itself.
// Published devices and live lists are kept under LOCK. List callbacks and property events are
// delivered in order on one event thread; invocations run on invocation threads.
//
// Error codes of failed invocations (UPnP-like):
//   404  device not available (taken off the network), service not on the device, proxy disposed
//   501  Action Failed: the handler threw, or its outputs don't fit the action's outputs
//   600  Argument Value Invalid: an input is out of range or not an allowed value
//   any  the code and description of a DvActionError thrown by the handler
package org.openhome.net.controlpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class Network
{
    static final Object LOCK = new Object();

    private static final Map<String, DvDevice> sDevices = new LinkedHashMap<String, DvDevice>();
    private static final List<CpDeviceList> sLists = new ArrayList<CpDeviceList>();
    private static final ExecutorService sEvents = Executors.newSingleThreadExecutor(threads("ohnet-event"));
    /**
     * A cached pool starts a new thread whenever none is idle, so calls never wait for a free
     * invoker thread, unlike ohNet, whose number of action invoker threads is fixed by its init
     * parameters.
     */
    private static final ExecutorService sInvocations = Executors.newCachedThreadPool(threads("ohnet-invocation"));

    private Network()
    {
    }

    /** "midaza.org" and "midaza-org" name one domain. */
    static String normalizeDomain(String domain)
    {
        return domain.replace('.', '-');
    }

    // --- device lists ---

    static ICpDeviceList createList(boolean byDeviceType, String domain, String type, int version,
                                    ICpDeviceListListener listener)
    {
        CpDeviceList list = new CpDeviceList(byDeviceType, domain, type, version, listener);
        synchronized (LOCK)
        {
            sLists.add(list);
            reportAll(list);
        }
        return list;
    }

    static void refresh(CpDeviceList list)
    {
        synchronized (LOCK)
        {
            if (sLists.contains(list))
            {
                reportAll(list);
            }
        }
    }

    static void destroy(CpDeviceList list)
    {
        synchronized (LOCK)
        {
            sLists.remove(list);
        }
    }

    private static void reportAll(CpDeviceList list)
    {
        for (DvDevice device : sDevices.values())
        {
            if (list.matches(device))
            {
                postListEvent(list, device.current(), true);
            }
        }
    }

    private static void postListEvent(final CpDeviceList list, final CpDevice device, final boolean added)
    {
        // The callback holds its own reference, so the device stays valid while it runs.
        device.addRef();
        post(new Runnable() {
            public void run()
            {
                try
                {
                    if (!list.isDestroyed())
                    {
                        if (added)
                        {
                            list.getListener().deviceAdded(device);
                        }
                        else
                        {
                            list.getListener().deviceRemoved(device);
                        }
                    }
                }
                finally
                {
                    device.removeRef();
                }
            }
        });
    }

    // --- publishing, called by DvDevice with LOCK held ---

    static void publish(DvDevice device)
    {
        if (sDevices.containsKey(device.getUdn()))
        {
            throw new IllegalStateException("a device with udn " + device.getUdn() + " is already published");
        }
        sDevices.put(device.getUdn(), device);
        for (CpDeviceList list : sLists)
        {
            if (list.matches(device))
            {
                postListEvent(list, device.current(), true);
            }
        }
    }

    static void withdraw(DvDevice device, CpDevice removed)
    {
        sDevices.remove(device.getUdn());
        for (CpDeviceList list : sLists)
        {
            if (list.matches(device))
            {
                postListEvent(list, removed, false);
            }
        }
    }

    // --- subscriptions ---

    static void subscribe(CpProxy proxy)
    {
        synchronized (LOCK)
        {
            if (proxy.iSubscription != null && proxy.iSubscription.iActive)
            {
                return;
            }
            CpService cpService = proxy.getService();
            DvDevice device = cpService.getDevice().published();
            if (device == null)
            {
                return;
            }
            DvDevice.Service service = device.findService(cpService.getDomain(), cpService.getName(),
                                                          cpService.getVersion());
            if (service == null)
            {
                return;
            }
            Subscription subscription = new Subscription(proxy, service);
            proxy.iSubscription = subscription;
            service.iSubscriptions.add(subscription);
            // The values are taken now, under the lock, so later changes are posted after them.
            subscription.post(new HashMap<String, Object>(service.iValues), true);
        }
    }

    static void unsubscribe(CpProxy proxy)
    {
        synchronized (LOCK)
        {
            Subscription subscription = proxy.iSubscription;
            if (subscription != null)
            {
                subscription.end();
                subscription.iService.iSubscriptions.remove(subscription);
                proxy.iSubscription = null;
            }
        }
    }

    /** A proxy's subscription to a device service; events are dropped once it has ended. */
    static final class Subscription
    {
        final CpProxy iProxy;
        final DvDevice.Service iService;
        boolean iActive = true;     // guarded by LOCK

        Subscription(CpProxy proxy, DvDevice.Service service)
        {
            iProxy = proxy;
            iService = service;
        }

        /** Caller holds LOCK. */
        void end()
        {
            iActive = false;
        }

        /** Post one changed value. Caller holds LOCK. */
        void post(String name, Object value)
        {
            post(Collections.singletonMap(name, value), false);
        }

        private void post(final Map<String, Object> values, final boolean initial)
        {
            Network.post(new Runnable() {
                public void run()
                {
                    synchronized (LOCK)
                    {
                        if (!iActive)
                        {
                            return;
                        }
                    }
                    iProxy.deliver(values, initial);
                }
            });
        }
    }

    // --- invocations ---

    static void invoke(final Invocation invocation)
    {
        sInvocations.execute(new Runnable() {
            public void run()
            {
                invocation.complete(perform(invocation));
            }
        });
    }

    private static ProxyError perform(Invocation invocation)
    {
        CpService cpService = invocation.getService();
        if (cpService.isDisposed())
        {
            return new ProxyError(404, "Proxy disposed");
        }
        DvDevice device;
        DvDevice.Service service;
        synchronized (LOCK)
        {
            device = cpService.getDevice().published();
            if (device == null)
            {
                return new ProxyError(404, "Device not available: " + cpService.getDevice().getUdn());
            }
            service = device.findService(cpService.getDomain(), cpService.getName(), cpService.getVersion());
            if (service == null)
            {
                return new ProxyError(404, "Service not available: " + cpService.getDomain() + ":"
                                      + cpService.getName() + ":" + cpService.getVersion());
            }
        }
        List<Argument> inputs = invocation.getInputs();
        Object[] in = new Object[inputs.size()];
        try
        {
            for (int i = 0; i < in.length; i++)
            {
                in[i] = inputs.get(i).toWire();
            }
        }
        catch (IllegalArgumentException e)
        {
            return new ProxyError(600, "Argument Value Invalid: " + e.getMessage());
        }
        Object[] out;
        try
        {
            out = device.getHandler().invokeAction(service.iName, invocation.getAction().getName(), in);
        }
        catch (DvActionError e)
        {
            return new ProxyError(e.getCode(), e.getDescription());
        }
        catch (Throwable e)
        {
            return new ProxyError(501, "Action Failed: " + e);
        }
        List<Argument> outputs = invocation.getOutputs();
        if (out == null)
        {
            out = new Object[0];
        }
        if (out.length != outputs.size())
        {
            return new ProxyError(501, "Action Failed: " + out.length + " outputs returned, "
                                  + outputs.size() + " expected");
        }
        try
        {
            for (int i = 0; i < out.length; i++)
            {
                outputs.get(i).fromWire(out[i]);
            }
        }
        catch (IllegalArgumentException e)
        {
            return new ProxyError(501, "Action Failed: " + e.getMessage());
        }
        return null;
    }

    // --- threads ---

    private static void post(final Runnable event)
    {
        sEvents.execute(new Runnable() {
            public void run()
            {
                try
                {
                    event.run();
                }
                catch (RuntimeException e)
                {
                    // a failing listener must not stop the delivery of later events
                    e.printStackTrace();
                }
            }
        });
    }

    private static ThreadFactory threads(final String name)
    {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
