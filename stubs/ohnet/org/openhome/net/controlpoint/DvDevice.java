// Stand-in for the ohNet control point (in-process network, see DESIGN.md), publishing side: a
// device that code puts on the in-process network, with its services, an action handler and
// evented property values.
package org.openhome.net.controlpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DvDevice
{
    private final String iUdn;
    private final String iDomain;
    private final String iType;
    private final int iVersion;
    private final DvInvocationHandler iHandler;
    private final List<Service> iServices = new ArrayList<Service>();   // guarded by Network.LOCK
    private CpDevice iCurrent;                                          // guarded by Network.LOCK

    /**
     * @param udn         unique device name on the network
     * @param deviceType  "domain:type:version", e.g. "midaza.org:Monitor:1"
     *                    (the URN form "urn:midaza-org:device:Monitor:1" is accepted too)
     * @param handler     answers the actions of all the device's services
     */
    public DvDevice(String udn, String deviceType, DvInvocationHandler handler)
    {
        String[] parts = deviceType.split(":");
        if (parts.length == 5 && parts[0].equals("urn") && parts[2].equals("device"))
        {
            parts = new String[] { parts[1], parts[3], parts[4] };
        }
        if (parts.length != 3)
        {
            throw new IllegalArgumentException("device type not domain:type:version: " + deviceType);
        }
        iUdn = udn;
        iDomain = Network.normalizeDomain(parts[0]);
        iType = parts[1];
        iVersion = Integer.parseInt(parts[2]);
        iHandler = handler;
    }

    public String getUdn()
    {
        return iUdn;
    }

    /**
     * Add a service, e.g. ("midaza.org", "Log", 1). Only while the device is not published.
     */
    public void addService(String domain, String name, int version)
    {
        synchronized (Network.LOCK)
        {
            if (iCurrent != null)
            {
                throw new IllegalStateException("device " + iUdn + " is published");
            }
            if (serviceNamed(name) != null)
            {
                throw new IllegalArgumentException("device " + iUdn + " already has service " + name);
            }
            iServices.add(new Service(Network.normalizeDomain(domain), name, version));
        }
    }

    /**
     * Set an unsigned evented value of a service; subscribed proxies are told of a change.
     * @return true if the value changed
     */
    public boolean setPropertyUint(String service, String name, long value)
    {
        if (value < 0 || value > 0xFFFFFFFFL)
        {
            throw new IllegalArgumentException(name + ": " + value + " is not a uint");
        }
        return setProperty(service, name, Long.valueOf(value));
    }

    /**
     * Set a string evented value of a service (null is stored as ""); subscribed proxies are
     * told of a change.
     * @return true if the value changed
     */
    public boolean setPropertyString(String service, String name, String value)
    {
        return setProperty(service, name, value == null ? "" : value);
    }

    /**
     * Put the device on the network: lists that match report it with deviceAdded.
     */
    public void enable()
    {
        synchronized (Network.LOCK)
        {
            if (iCurrent == null)
            {
                iCurrent = new CpDevice(iUdn, this);
                try
                {
                    Network.publish(this);
                }
                catch (RuntimeException e)
                {
                    iCurrent = null;
                    throw e;
                }
            }
        }
    }

    /**
     * Take the device off the network: lists report deviceRemoved, subscriptions end and
     * invocations through its proxies fail.
     */
    public void disable()
    {
        synchronized (Network.LOCK)
        {
            CpDevice current = iCurrent;
            if (current == null)
            {
                return;
            }
            iCurrent = null;
            current.markRemoved();
            for (Service service : iServices)
            {
                for (Network.Subscription subscription : service.iSubscriptions)
                {
                    subscription.end();
                }
                service.iSubscriptions.clear();
            }
            Network.withdraw(this, current);
            current.removeRef();
        }
    }

    public boolean isEnabled()
    {
        synchronized (Network.LOCK)
        {
            return iCurrent != null;
        }
    }

    // --- used by the network, with Network.LOCK held ---

    CpDevice current()
    {
        return iCurrent;
    }

    DvInvocationHandler getHandler()
    {
        return iHandler;
    }

    boolean isType(String domain, String type, int version)
    {
        return iDomain.equals(domain) && iType.equals(type) && iVersion >= version;
    }

    Service findService(String domain, String name, int version)
    {
        for (Service service : iServices)
        {
            if (service.iDomain.equals(domain) && service.iName.equals(name) && service.iVersion >= version)
            {
                return service;
            }
        }
        return null;
    }

    private Service serviceNamed(String name)
    {
        for (Service service : iServices)
        {
            if (service.iName.equals(name))
            {
                return service;
            }
        }
        return null;
    }

    private boolean setProperty(String serviceName, String name, Object value)
    {
        synchronized (Network.LOCK)
        {
            Service service = serviceNamed(serviceName);
            if (service == null)
            {
                throw new IllegalArgumentException("device " + iUdn + " has no service " + serviceName);
            }
            if (Objects.equals(service.iValues.get(name), value))
            {
                return false;
            }
            service.iValues.put(name, value);
            for (Network.Subscription subscription : service.iSubscriptions)
            {
                subscription.post(name, value);
            }
            return true;
        }
    }

    /** A service of the device, its evented values and the proxies subscribed to it. */
    static final class Service
    {
        final String iDomain;
        final String iName;
        final int iVersion;
        final Map<String, Object> iValues = new HashMap<String, Object>();
        final List<Network.Subscription> iSubscriptions = new ArrayList<Network.Subscription>();

        Service(String domain, String name, int version)
        {
            iDomain = domain;
            iName = name;
            iVersion = version;
        }
    }
}
