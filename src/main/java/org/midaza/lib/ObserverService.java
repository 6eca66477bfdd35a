package org.midaza.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;
import org.midaza.ohnet.CpProxyMidazaOrgLog1;
import org.midaza.ohnet.CpProxyMidazaOrgMonitor1;
import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpProxy;
import org.openhome.net.controlpoint.ICpDeviceList;
import org.openhome.net.controlpoint.ICpDeviceListListener;
import org.openhome.net.controlpoint.ICpUpnpDeviceListFactory;
import org.openhome.net.controlpoint.IPropertyChangeListener;
import org.openhome.net.controlpoint.ProxyError;

/**
 * Main monitoring service which tracks remote MidaZaRuntime instances.
 */
public class ObserverService implements Component, Service
{
    /**
     * Set in init; the service references below are fetched in start.
     */
    private Log log;
    private Context context;
    private OhNetActions ohnet;
    private RuntimeActions runtime;

    private ICpDeviceList deviceList;           // list of MidaZaMonitor devices on the network
    private ICpDeviceList monitorServiceList;   // list of MidaZaMonitor Monitor services on the network
    private ICpDeviceList logServiceList;       // list of MidaZaMonitor Log services on the network

    /**
     * Map of all active DeviceMonitor instances.
     * Keys are the corresponding CpDevices.
     * All access to this object must be synchronized.
     */
    private Map<CpDevice, DeviceMonitor> monitors = new HashMap<CpDevice, DeviceMonitor>();

    /**
     * List of all ObserverImpl instances.
     * All access to this objects must be synchronized.
     */
    private ArrayList<ObserverImpl> observers = new ArrayList<ObserverImpl>();

    /**
     * List of all the CpProxys which should be disposed.
     * These are disposed once no caller is using them any more.
     * All access to this object must be synchronized.
     */
    private ArrayList<CpProxy> disposalProxies = new ArrayList<CpProxy>();

    /**
     * List of all the CpDevices held by this ObserverService.
     * All access to this object must be synchronized.
     */
    private ArrayList<CpDevice> devices = new ArrayList<CpDevice>();

    /**
     * Used to synchronize adding and removing monitors.
     */
    private Object addRemoveLock = new Object();

    /**
     * Used to synchronize the disposal of proxies.
     */
    private Object disposeProxyLock = new Object();

    /**
     * If true, do not allow any new monitors to be created.
     */
    private boolean stopped;

    /** 
     * Used to generate unique identifiers.
     */
    private int uniqueIndex;


    /** 
     * Initialize this component.
     * @param p_log    Log to use.
     * @param p_ctx    Context being used.
     */
    public void init(Log p_log, Context p_ctx)
    {
        log = p_log;
        context = p_ctx;
    }


    /** 
     * Start this component.
     */
    public void start()
    {
        log.debug("starting ObserverService");
        ohnet = context.getService("org.midaza.lib.OhNetService", OhNetActions.class);
        runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);

        // The factory is only needed to create the three lists, and the finally block disposes it
        // even if the service error below is thrown.
        ICpUpnpDeviceListFactory factory = ohnet.createDeviceListFactory();
        try
        {
            // An error already recorded for the OhNet service is rethrown here rather than
            // creating lists against a failed stack.
            LogErrorException error = context.getServiceError("org.midaza.lib.OhNetService");
            if (error != null)
            {
                throw error;
            }
            // All three lists share one listener. deviceAdded filters duplicates by UDN, since one
            // device can appear in more than one list.
            UserListener userListener = new UserListener();
            deviceList = factory.createListDeviceType("midaza.org", "Monitor", 1, userListener);
            monitorServiceList = factory.createListServiceType("midaza.org", "Monitor", 1, userListener);
            logServiceList = factory.createListServiceType("midaza.org", "Log", 1, userListener);
        }
        finally
        {
            ohnet.disposeDeviceListFactory(factory);
        }
    }


    /**
     * Stop this component.
     */
    public void stop()
    {
        // stopped is set under addRemoveLock, so any DeviceAddedAction or DeviceRemovedAction
        // still queued returns without touching the maps once stop has begun.
        synchronized (addRemoveLock)
        {
            log.debug("stopping ObserverService");
            stopped = true;
            synchronized (this)
            {
                // Each monitor.stop disposes or defers its proxies and releases its CpDevice
                // reference.
                for (DeviceMonitor monitor : monitors.values())
                {
                    monitor.stop();
                }
                monitors.clear();
            }
            // Proxies whose dispose was deferred because a caller still held them are disposed
            // here regardless of their use counts.
            disposeAllProxies();

            // Each list is null-checked because start may have thrown before creating it.
            if (deviceList != null)
            {
                ohnet.destroyDeviceList(deviceList);
            }
            if (monitorServiceList != null)
            {
                ohnet.destroyDeviceList(monitorServiceList);
            }
            if (logServiceList != null)
            {
                ohnet.destroyDeviceList(logServiceList);
            }
        }
    }


    /**
     * Get the service interface to be used when requesting this service.
     * @return Interface to be used for this service.
     */
    public synchronized Object getService()
    {
        ObserverImpl observer = new ObserverImpl();
        observers.add(observer);
        return observer;
    }


    /**
     * Get the component name to be used when registering this component.
     * @return Component name.
     */
    public String getComponentName()
    {
        return "observer";
    }


    /**
     * Get the context name to be used when registering this component.
     * @return Context name.
     */
    public String getContextName()
    {
        return "observerContext";
    }


    /**
     * Get a unique integer.
     * @return Unique identifier.
     */
    private synchronized int getUniqueIndex()
    {
        // Pre-increment: the first value returned is 1.
        return ++uniqueIndex;
    }


    /**
     * Create a DeviceMonitor to monitor the specified CpDevice.
     * This monitor will be added to the list of active DeviceMonitors.
     * @param device   The CpDevice from the DeviceAddedCallback.
     */
    private void addDeviceMonitor(final CpDevice device)
    {
        synchronized (addRemoveLock)
        {
            if (stopped)
            {
                return;
            }
            DeviceMonitor monitor = null;
            try
            {
                monitor = new DeviceMonitor(device);
                // init fetches the runtime version and creates both proxies before observers learn
                // of the monitor.
                monitor.init();
                synchronized(this)
                {
                    // The monitor is published and observers are told before start() subscribes.
                    // Property events can then only arrive for a monitor that observers already
                    // know.
                    monitors.put(device, monitor);
                    for (ObserverImpl observer : observers)
                    {
                        observer.monitorAdded(monitor);
                    }
                }
                monitor.start();
            }
            catch (LogErrorException e)
            {
                // If the monitor instance was created....
                if (monitor != null)
                {
                    // Undo any notification already sent to subscribers about this monitor.
                    synchronized (this)
                    {
                        monitors.remove(device);
                        for (ObserverImpl observer : observers)
                        {
                            observer.monitorRemoved(monitor);
                        }
                    }

                    // Stop the monitor to release its proxies and device.
                    monitor.stop();
                }
                else
                {
                    // No monitor was built, so the reference taken in deviceAdded is released here
                    // directly.
                    removeCpDevice(device);
                }
            }
            catch (LogFatalException e)
            {
                // The device reference is released before the fatal report.
                removeCpDevice(device);
                context.componentFatal(this, e);
            }
        }
    }


    /**
     * Remove the device monitoring the specified CpDevice.
     * This monitor will be removed from the list of active DeviceMonitors.
     * @param device   The CpDevice from the DeviceRemovedCallback.
     */
    private void removeDeviceMonitor(final CpDevice device)
    {
        synchronized (addRemoveLock)
        {
            if (stopped)
            {
                return;
            }
            DeviceMonitor monitor = null;
            synchronized(this)
            {
                // An unknown device removes nothing and notifies nobody.
                monitor = monitors.remove(device);
                if (monitor != null)
                {
                    for (ObserverImpl observer : observers)
                    {
                        observer.monitorRemoved(monitor);
                    }
                }
            }
            if (monitor != null)
            {
                // stop runs outside the service lock but still under addRemoveLock, so it cannot
                // overlap an add for the same device.
                monitor.stop();
            }
        }
    }


    /**
     * Remove the CpDevice from the list of known devices and release it.
     * @param device   The CpDevice to remove.
     */
    private void removeCpDevice(CpDevice device)
    {
        synchronized (addRemoveLock)
        {
            log.debug("ObserverService: removing device");
            // removeRef is called only if the device was still listed. This pairs it with exactly
            // one addRef from deviceAdded, even if both the monitor's stop and the error path
            // reach here.
            if (devices.remove(device))
            {
                if (log.isDebug())
                {
                    String udn = device.getUdn();
                    log.debug("ObserverService: removed device with udn " + udn + ": " + device);
                    log.debug("ObserverService: calling removeRef for device " + device);
                }
                device.removeRef();
            }
            else
            {
                log.debug("ObserverService: unable to remove device " + device);
            }
        }
    }


    /**
     * Refresh all the lists of devices and services.
     */
    private void refreshLists()
    {
        // Called after a device removal so the lists can report devices again. Throws if start did
        // not create all three lists.
        deviceList.refresh();
        monitorServiceList.refresh();
        logServiceList.refresh();
    }


    /**
     * Put the specified proxy in the list of proxies to be disposed of.
     * If the object is already in the list then it will not be added again.
     */
    private void disposeProxyLater(CpProxy proxy)
    {
        synchronized (disposeProxyLock)
        {
            // Duplicates are skipped, so each proxy is disposed at most once through this list.
            if (!disposalProxies.contains(proxy))
            {
                disposalProxies.add(proxy);
            }
        }
    }


    /**
     * Dispose the specified proxy if it was in the list of proxies to be disposed of.
     * This call does nothing if this proxy wasn't in the list.
    */
    private void disposeProxyNow(CpProxy proxy)
    {
        synchronized (disposeProxyLock)
        {
            // Only proxies queued by disposeProxyLater are disposed here. A proxy not in the list
            // is left alone.
            if (disposalProxies.remove(proxy))
            {
                // Proxies are disposed through their concrete type. Anything that is not a monitor
                // proxy is cast to the log proxy type.
                if (proxy instanceof CpProxyMidazaOrgMonitor1)
                {
                    ((CpProxyMidazaOrgMonitor1) proxy).dispose();
                }
                else
                {
                    ((CpProxyMidazaOrgLog1) proxy).dispose();
                }
            }
        }
    }


    /**
     * Dispose all outstanding CpProxy instances.
     */
    private void disposeAllProxies()
    {
        synchronized (disposeProxyLock)
        {
            // Every queued proxy is disposed whatever its use count. The list is then cleared so a
            // later release does not dispose it again.
            for (int i = 0; i < disposalProxies.size(); i++)
            {
                CpProxy proxy = disposalProxies.get(i);
                if (proxy instanceof CpProxyMidazaOrgMonitor1)
                {
                    ((CpProxyMidazaOrgMonitor1) proxy).dispose();
                }
                else
                {
                    ((CpProxyMidazaOrgLog1) proxy).dispose();
                }
            }
            disposalProxies.clear();
        }
    }


    /**
     * Simple class to store information about a monitor being added or removed,
     * pending delivery to a subscriber.
     *
     * If the monitor is removed before the pending entry has been delivered then
     * the addition and removal cancel each other out.
     */
    private class MonitorEvent
    {
        private DeviceMonitor monitor;
        private boolean added;

        public MonitorEvent(DeviceMonitor monitor, boolean added)
        {
            this.monitor = monitor;
            this.added = added;
        }

        public DeviceMonitor getMonitor()
        {
            return monitor;
        }

        public boolean isAdded()
        {
            return added;
        }
    }


    /**
     * Implements the Observer interface for a single user of the service.
     */
    private class ObserverImpl implements Observer
    {
        /** List of all subscribers to this service. */
        private ArrayList<ObserverCallback> subscribers = new ArrayList<ObserverCallback>();

        /**
         * List of pending ADD/REMOVE events.
         * This stores the pending MonitorEvent objects for every current
         * observer who might get multiple notifications for the same
         * condition.
         */
        private Map<ObserverCallback, ArrayList<MonitorEvent>> observerEvents =
            new HashMap<ObserverCallback, ArrayList<MonitorEvent>>();


        /**
         * Subscribe to remote information.
         * This will result in monitorAdded events for all currently known DeviceMonitors.
         * @param callback    Callback receiving events.
         * @return True if the subscriber was successfully added, false if it was already subscribed.
         */
        public boolean subscribe(ObserverCallback callback)
        {
            // Initial adds are delivered outside this lock. Adds and removes that happen meanwhile
            // are merged into pendingEvents by monitorAdded/monitorRemoved, so the subscriber sees
            // each change once and in order.
            ArrayList<MonitorEvent> pendingEvents = null;
            synchronized (this)
            {
                if (subscribers.contains(callback))
                {
                    return false;
                }
                subscribers.add(callback);

                // Create events for all currently known remote runtimes to be sent
                // to this callback. We then remove them from the list as they are sent.
                pendingEvents = new ArrayList<MonitorEvent>();

                // The monitor map is read under the service lock so the snapshot matches what
                // observers have been told so far.
                synchronized (ObserverService.this)
                {
                    for (DeviceMonitor monitor : monitors.values())
                    {
                        pendingEvents.add(new MonitorEvent(monitor, true));
                    }
                }
                // With no monitors, nothing is registered in observerEvents, and later events for
                // this callback go straight to it.
                if (pendingEvents.size() == 0)
                {
                    // no existing monitors to notify about
                    return true;
                }

                // Save pending events so that we don't send them more than once.
                // Any monitor being added or removed at this point will get put into
                // this list.
                observerEvents.put(callback, pendingEvents);
            }

            // Send the pending events for this subscriber.
            for (;;)
            {
                MonitorEvent event = null;
                synchronized (this)
                {
                    // The list is removed from observerEvents under the same lock that
                    // monitorAdded/monitorRemoved use. Events arriving after this point are then
                    // sent directly rather than queued on a list nobody drains.
                    if (pendingEvents.size() == 0)
                    {
                        // We've completed the notifications so get out of here.
                        observerEvents.remove(callback);
                        break;
                    }
                    // Events are taken one at a time from the front, so entries appended or
                    // cancelled by concurrent changes are honoured.
                    event = pendingEvents.remove(0);
                }

                if (event.isAdded())
                {
                    callback.monitorAdded(event.getMonitor());
                }
                else
                {
                    callback.monitorRemoved(event.getMonitor());
                }
            }

            return true;
        }


        /**
         * Unsubscribe from remote information.
         * @param callback    Callback receiving events.
         * @return True if the subscriber was successfully removed, false if it wasn't currently subscribed.
         */
        public synchronized boolean unsubscribe(ObserverCallback callback)
        {
            return subscribers.remove(callback);
        }


        /**
         * Refresh the list of remote runtime instances.
         */
        public void refresh()
        {
            synchronized(ObserverService.this)
            {
                for (DeviceMonitor monitor : monitors.values())
                {
                    monitor.refreshMonitor();
                    monitor.refreshLog();
                }
            }
            refreshLists();
        }


        /**
         * Notify all subscribers that this monitor has been added.
         */
        public synchronized void monitorAdded(DeviceMonitor monitor)
        {
            for (int i = 0; i < subscribers.size(); i++)
            {
                ObserverCallback callback = subscribers.get(i);

                ArrayList<MonitorEvent> pendingEvents = observerEvents.get(callback);

                if (pendingEvents != null)
                {
                    // We are still sending initial monitorAdded events for this subscriber
                    // To minimize the size of the pending events list and to avoid any race
                    // conditions, scan back in the list of pending events to see if we can find
                    // a matching monitorRemoved for this monitor. If we find one then we simply
                    // remove it from the pending events list. Otherwise we add this one to the
                    // pending events list.

                    // Scan the pending events for this monitor. We must traverse the list from
                    // the end so that we can determine which of the possible ADD/REMOVE pairs to match.
                    int k;
                    // The list is scanned from the newest entry backwards, so this add cancels the
                    // most recent pending remove for the same monitor. That keeps add/remove pairs
                    // in the order they were queued.
                    for (k = pendingEvents.size() - 1; k >= 0; k--)
                    {
                        MonitorEvent event = pendingEvents.get(k);
                        if (event.getMonitor() == monitor)
                        {
                            if (!event.isAdded())
                            {
                                // Found a cancellable monitorRemoved event so remove it.
                                pendingEvents.remove(k);
                                // An emptied list is dropped from observerEvents, so later events
                                // for this callback are delivered directly instead of queued.
                                if (pendingEvents.size() == 0)
                                {
                                    observerEvents.remove(callback);
                                }
                                break;
                            }
                        }
                    }
                    // k only reaches -1 when the loop ran out without a break, meaning no pending
                    // remove was found. Otherwise the add and the remove cancelled each other and
                    // nothing is queued.
                    if (k == -1)
                    {
                        // No cancellable event found so must send this event.
                        pendingEvents.add(new MonitorEvent(monitor, true));
                    }
                }
                else
                {
                    callback.monitorAdded(monitor);
                }
            }
        }


        /**
         * Notify all subscribers that this monitor was removed.
         */
        public synchronized void monitorRemoved(DeviceMonitor monitor)
        {
            for (int i = 0; i < subscribers.size(); i++)
            {
                ObserverCallback callback = subscribers.get(i);

                ArrayList<MonitorEvent> pendingEvents = observerEvents.get(callback);

                if (pendingEvents != null)
                {
                    // We are still sending initial monitorAdded events for this subscriber
                    // To minimize the size of the pending events list and to avoid any race
                    // conditions, scan back in the list of pending events to see if we can find
                    // a matching monitorAdded for this monitor. If we find one then we simply
                    // remove it from the pending events list. Otherwise we add this one to the
                    // pending events list.

                    // Scan the pending events for this monitor. We must traverse the list from
                    // the end so that we can determine which of the possible ADD/REMOVE pairs to match.
                    int k;
                    // Mirror of monitorAdded: the newest pending add for this monitor is cancelled
                    // by this remove. Monitors are matched by identity.
                    for (k = pendingEvents.size() - 1; k >= 0; k--)
                    {
                        MonitorEvent event = pendingEvents.get(k);
                        if (event.getMonitor() == monitor)
                        {
                            if (event.isAdded())
                            {
                                // Found a cancellable monitorAdded event so remove it.
                                pendingEvents.remove(k);
                                if (pendingEvents.size() == 0)
                                {
                                    observerEvents.remove(callback);
                                }
                                break;
                            }
                        }
                    }
                    // k is -1 only when no pending add was cancelled, so the remove has to be
                    // queued for delivery.
                    if (k == -1)
                    {
                        // No cancellable event found so must send this event.
                        pendingEvents.add(new MonitorEvent(monitor, false));
                    }
                }
                else
                {
                    callback.monitorRemoved(monitor);
                }
            }
        }
    }


    /**
     * Listener for ICpDeviceList events.
     */
    private class UserListener implements ICpDeviceListListener
    {
        /**
         * Process a device being added.
         * The monitor is created via the OhNet action queue.
         * @param device   The CpDevice that was added.
         */
        public void deviceAdded(final CpDevice device)
        {
            final String udn = device.getUdn();
            log.debug("ObserverService: device added for udn " + udn + ": " + device);

            // Check that this device isn't already in the list.
            synchronized(addRemoveLock)
            {
                // Devices are deduplicated by UDN, so a device reported by several lists gets one
                // reference and one monitor.
                for (int i = 0; i < devices.size(); i++)
                {
                    CpDevice cpDevice = devices.get(i);
                    if (udn.equals(cpDevice.getUdn()))
                    {
                        log.debug("ObserverService: ignoring added device with duplicate udn " + udn);
                        return;
                    }
                }
                log.debug("ObserverService: calling addRef for device " + device);
                // This reference is balanced by the single removeRef in removeCpDevice.
                device.addRef();
                devices.add(device);
            }
            // Monitor creation is deferred to the OhNet action queue, after the device is recorded
            // under the lock.
            ohnet.runAction(new DeviceAddedAction(device));
        }


        /**
         * Process a device being removed.
         * The monitor is removed via the OhNet action queue.
         * @param device   The CpDevice that was removed.
         */
        public void deviceRemoved(CpDevice device)
        {
            final String udn = device.getUdn();
            log.debug("ObserverService: device removed for udn " + udn + ": " + device);

            CpDevice cpDevice = null;
            synchronized(addRemoveLock)
            {
                // The stored instance with the same UDN is used, because monitors and devices are
                // keyed by the instance passed in deviceAdded, not by the one given to this
                // callback.
                for (int i = 0; i < devices.size(); i++)
                {
                    cpDevice = devices.get(i);
                    if (udn.equals(cpDevice.getUdn()))
                    {
                        break;
                    }
                    cpDevice = null;
                }
            }
            if (cpDevice == null)
            {
                log.debug("ObserverService: ignoring removed device with unknown udn " + udn);
                return;
            }

            // Removal is queued on the same action queue as additions, so it runs after any
            // pending add for this device.
            ohnet.runAction(new DeviceRemovedAction(cpDevice));
        }
    }


    /**
     * Runnable subclass used to process addDeviceMonitor requests.
     */
    private class DeviceAddedAction implements Runnable
    {
        private CpDevice device;

        public DeviceAddedAction(CpDevice device)
        {
            this.device = device;
        }

        public void run()
        {
            log.debug("DeviceAddedAction starting");
            addDeviceMonitor(device);
            log.debug("DeviceAddedAction ended");
        }
    }


    /**
     * Runnable subclass used to process removeDevice requests.
     */
    private class DeviceRemovedAction implements Runnable
    {
        private CpDevice device;

        public DeviceRemovedAction(CpDevice device)
        {
            this.device = device;
        }

        public void run()
        {
            log.debug("DeviceRemovedAction starting");
            removeDeviceMonitor(device);
            refreshLists();
            log.debug("DeviceRemovedAction ended");
        }
    }


    /**
     * Runnable subclass used to process removeDeviceMonitor requests
     * via the action queue.
     */
    private class RemoveMonitorAction implements Runnable
    {
        private CpDevice device;

        public RemoveMonitorAction(CpDevice device)
        {
            this.device = device;
        }

        public void run()
        {
            log.debug("RemoveMonitorAction starting");
            removeDeviceMonitor(device);
            log.debug("RemoveMonitorAction ended");
        }
    }


    /**
     * Class to monitor a single remote runtime instance.
     */
    private class DeviceMonitor implements RuntimeProxy
    {
        private CpDevice device;
        /**
         * Copy-on-write lets notifications iterate while listeners are added or removed from other
         * threads.
         */
        private CopyOnWriteArrayList<RuntimeEvents> runtimeEvents = new CopyOnWriteArrayList<RuntimeEvents>();
        private CpProxyMidazaOrgMonitor1 monitorProxy;
        private CpProxyMidazaOrgLog1 logProxy;
        private String runtimeVersion;

        // push log info
        private long lastLogDataLength;
        private long lastLogStart;

        // status info
        private String lastAllContextStatus;
        private String lastAllComponentStatus;

        // monitor initialization state
        private volatile boolean initialized;
        private volatile boolean initializedLog;
        private Object proxyLock = new Object();
        /**
         * The disposed flags and use counts are guarded by proxyLock.
         */
        private boolean monitorProxyDisposed;
        private int monitorProxyUseCount;
        private boolean logProxyDisposed;
        private int logProxyUseCount;
        private boolean logUpdates;


        /**
         * Create the DeviceMonitor for the specified device.
         */
        public DeviceMonitor(CpDevice device)
        {
            this.device = device;
        }


        /**
         * Perform the required initialization of the object.
         */
        public void init()
        {
            log.debug("initializing DeviceMonitor");

            // create monitor proxy object
            monitorProxy = new CpProxyMidazaOrgMonitor1(device);
            // Runs after monitorProxy exists, because getRuntimeVersion goes through getProxy.
            checkRuntimeVersion();

            monitorProxy.setPropertyAllContextStatusChanged(new AllContextStatusChanged(this));
            monitorProxy.setPropertyAllComponentStatusChanged(new AllComponentStatusChanged(this));

            // create log proxy object
            logProxy = new CpProxyMidazaOrgLog1(device);
            logProxy.setPropertyLogDataLengthChanged(new LogDataLengthChanged(this));
            logProxy.setPropertyLogStartChanged(new LogStartChanged(this));

            // Initial-event listeners are attached last, so the status listeners are in place
            // before initialization runs.
            monitorProxy.setPropertyInitialEvent(new MonitorInitialEvent(this));
            logProxy.setPropertyInitialEvent(new LogInitialEvent(this));
        }


        /**
         * Request and record the remote runtime version.
         */
        private void checkRuntimeVersion()
        {
            log.debug("checking remote runtime version");
            runtimeVersion = getRuntimeVersion();
            log.debug("remote runtime version is " + runtimeVersion);
        }


        /**
         * Start the DeviceMonitor.
         */
        public void start()
        {
            log.debug("starting DeviceMonitor");
            // Only the monitor proxy is subscribed here. The log proxy subscribes only when
            // setLogUpdates(true) is called.
            monitorProxy.subscribe();
        }


        /**
         * Stop the DeviceMonitor.
         */
        public void stop()
        {
            log.debug("stopping DeviceMonitor");

            synchronized(proxyLock)
            {
                // Each proxy is marked disposed first, so getProxy/getLogProxy refuse new users.
                // If callers still hold it, disposal is handed to the last
                // releaseProxy/releaseLogProxy call. The flags make a second stop a no-op.
                if (!logProxyDisposed)
                {
                    logProxyDisposed = true;
                    if (logProxyUseCount == 0)
                    {
                        log.debug("disposing logProxy");
                        logProxy.dispose();
                    }
                    else
                    {
                        log.debug("disposeProxyLater call for logProxy");
                        disposeProxyLater(logProxy);
                    }
                }
                if (!monitorProxyDisposed)
                {
                    monitorProxyDisposed = true;
                    if (monitorProxyUseCount == 0)
                    {
                        log.debug("disposing monitorProxy");
                        monitorProxy.dispose();
                    }
                    else
                    {
                        log.debug("disposeProxyLater call for monitorProxy");
                        disposeProxyLater(monitorProxy);
                    }
                }
            }

            log.debug("calling removeCpDevice");
            // The CpDevice reference is released whether the proxies were disposed now or
            // deferred.
            removeCpDevice(device);
        }


        // operations that fetch proxies for use


        /**
         * Get the remote monitor service proxy for use with
         * synchronous operations. This fetches the object and increments
         * the count of current callers using the object. This count
         * is used before disposing the object.
         * @return The proxy from the CpDevice we are watching.
         */
        private CpProxyMidazaOrgMonitor1 getProxy() throws ProxyError
        {
            synchronized(proxyLock)
            {
                // Every call, even one that throws below, is paired with exactly one releaseProxy,
                // because callers release in finally; so the count goes up first.
                monitorProxyUseCount += 1;
                // Once stop has marked the proxy disposed, callers get ProxyError 501, which each
                // action maps to its own exception.
                if (monitorProxyDisposed)
                {
                    throw new ProxyError(501, "Remote monitor service no longer available");
                }
                return monitorProxy;
            }
        }


        /**
         * Get the remote log service proxy for use with
         * synchronous operations. This fetches the object and increments
         * the count of current callers using the object. This count
         * is used before disposing the object.
         * @return The proxy from the CpDevice we are watching.
         */
        private CpProxyMidazaOrgLog1 getLogProxy() throws ProxyError
        {
            synchronized(proxyLock)
            {
                logProxyUseCount += 1;
                if (logProxyDisposed)
                {
                    throw new ProxyError(501, "Remote log service no longer available");
                }
                return logProxy;
            }
        }


        /**
         * Release the monitor service proxy.
         */
        private void releaseProxy()
        {
            synchronized(proxyLock)
            {
                monitorProxyUseCount -= 1;
                if (monitorProxyUseCount == 0)
                {
                    // The last user of a proxy that stop has already retired disposes it through
                    // the deferred list.
                    if (monitorProxyDisposed)
                    {
                        disposeProxyNow(monitorProxy);
                    }
                }
            }
        }


        /**
         * Release the log service proxy.
         */
        private void releaseLogProxy()
        {
            synchronized(proxyLock)
            {
                logProxyUseCount -= 1;
                if (logProxyUseCount == 0)
                {
                    if (logProxyDisposed)
                    {
                        disposeProxyNow(logProxy);
                    }
                }
            }
        }


        /**
         * Perform a pull of the data to get the current status of this object.
         * This method is used to refresh all the data.
         */
        public void refreshMonitor()
        {
            // Refresh is skipped until the initial event has filled the status strings.
            if (initialized)
            {
                log.debug("refreshing monitor status");
                ohnet.runAction(new MonitorRefreshStatusAction(this));
            }
        }


        /**
         * Perform a pull of the data to get the current status of this object.
         * This method is used to refresh all the data.
         */
        public void refreshLog()
        {
            if (initializedLog)
            {
                log.debug("refreshing log status");
                ohnet.runAction(new LogRefreshStatusAction(this));
            }
        }


        // public methods from the RuntimeProxy interface


        /**
         * Start the context with the specified name.
         */
        public void startContext(String contextName) throws RuntimeErrorException
        {
            try
            {
                getProxy().syncStartContext(contextName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "StartContext");
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Stop the context with the specified name.
         */
        public void stopContext(String contextName) throws RuntimeErrorException
        {
            try
            {
                getProxy().syncStopContext(contextName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "StopContext");
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Stop the remote runtime.
         */
        public void stopRuntime() throws RuntimeErrorException
        {
            try
            {
                getProxy().syncStopRuntime();
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "StopRuntime");
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Relaunch the remote runtime.
         */
        public void relaunchRuntime() throws RuntimeErrorException
        {
            try
            {
                getProxy().syncRelaunchRuntime();
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "RelaunchRuntime");
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the list of all context names and current status values.
         * These are specified as comma-separated names and values.
         * @return List of all context names and current status values.
         */
        public synchronized String getAllContextStatus()
        {
            return lastAllContextStatus;
        }


        /**
         * Get the list of all component names and current status values.
         * @return List of all component names and current status values.
         */
        public synchronized String getAllComponentStatus()
        {
            return lastAllComponentStatus;
        }


        /**
         * Get the status of the specified context.
         * @param contextName   Context name.
         * @return Status of the specified context or an empty string if the name is not recognised.
         */
        public String getContextStatus(String contextName)
        {
            if (contextName != null)
            {
                return getContextStatusInfo(contextName);
            }
            throw new NullPointerException("null context name passed to getContextStatus");
        }


        /**
         * Get the status of the specified component.
         * @param componentName   Component name.
         * @return Status of the specified component or an empty string if the name is not recognised.
         */
        public String getComponentStatus(String componentName)
        {
            if (componentName != null)
            {
                return getComponentStatusInfo(componentName);
            }
            throw new NullPointerException("null component name passed to getComponentStatus");
        }


        /**
         * Get the list of components contained within the specified context.
         * @param contextName   Context name.
         * @return List of components contained within the context.
         */
        public String getContextComponentStatusList(String contextName)
        {
            if (contextName != null)
            {
                return getContextComponentStatusInfo(contextName);
            }
            throw new NullPointerException("null context name passed to getContextComponentStatusList");
        }


        /**
         * Get the status of the context containing the specified component.
         * @param componentName   Component name.
         * @return Status of the context containing the specified component.
         */
        public String getComponentContextStatus(String componentName)
        {
            if (componentName != null)
            {
                return getComponentContextStatusInfo(componentName);
            }
            throw new NullPointerException("null component name passed to getComponentContextStatus");
        }


        /**
         * Get the host:port for this monitor.
         */
        public String getHostAndPort() throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetHostAndPort();
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "GetHostAndPort");
                return null;  // only to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get simple information about the monitor.
         */
        public String getAboutInfo() throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetAboutInfo();
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "GetAboutInfo");
                return null;  // only to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the launch error information if runtime launch failed.
         * @return Error information, or null if there is none.
         */
        public String getErrorInfo() throws RuntimeErrorException
        {
            try
            {
                String errorInfo = getProxy().syncGetErrorInfo();
                // An empty string from the remote side means there is no error and is returned as
                // null.
                if (!"".equals(errorInfo))
                {
                    return errorInfo;
                }
                else
                {
                    return null;      
                }
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "GetErrorInfo");
                return null;  // only to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the recorded launch error if launch failed for this instance.
         * @return Launch error or null if no error occurred.
         */
        public String getLaunchError()
        {
            // TODO this is neither set locally, nor fetched from remote
            return null;
        }


        /**
         * Get the specified context or component property.
         * If context is null, then component-wide properties are accessed.
         * @param context     Context to access.
         * @param property    Property to access.
         * @return Property value, or null if it wasn't recognised.
         */
        public String getProperty(String context, String property) throws RuntimeErrorException
        {
            try
            {
                // A null context is sent as "", which the remote side takes as component-wide.
                if (context == null) context = "";
                return getProxy().syncGetProperty(context, property);
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "GetProperty");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Set the specified context or component property.
         * If context is null, then component-wide properties are set.
         * @param context     Context to access.
         * @param property    Property to set.
         * @param value       New property value.
         * @return The previous value of the property.
         */
        public String setProperty(String context, String property, String value) throws RuntimeErrorException
        {
            try
            {
                if (context == null) context = "";
                return getProxy().syncSetProperty(context, property, value);
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "SetProperty");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Update and save the specified context or component property.
         * If context is null, then component-wide properties are set.
         * @param context     Context to access.
         * @param property    Property to set.
         * @param value       New property value.
         * @return The previous value of the property.
         */
        public String saveProperty(String context, String property, String value) throws RuntimeErrorException
        {
            try
            {
                if (context == null) context = "";
                return getProxy().syncSaveProperty(context, property, value);
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "SaveProperty");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the runtime version string.
         * @return Runtime version, or "0.21" if it could not be fetched.
         */
        public String getRuntimeVersion()
        {
            try
            {
                return getProxy().syncGetRuntimeVersion();
            }
            catch (ProxyError e)
            {
                // Any ProxyError, including 501 after stop, is reported as "0.21" instead of being
                // thrown.
                return "0.21";              // handle older versions which do not support this method
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the status of all installed modules.
         */
        public String getAllModuleStatus() throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetAllModuleStatus();
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "GetAllModuleStatus");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the status of the specified module.
         */
        public String getModuleStatus(String moduleName) throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetModuleStatus(moduleName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "GetModuleStatus");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the status of all installed packages.
         */
        public String getAllPackageStatus() throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetAllPackageStatus();
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "GetAllPackageStatus");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the status of the specified package.
         */
        public String getPackageStatus(String packageName) throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetPackageStatus(packageName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "GetPackageStatus");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get all the properties installed in the specified package.
         */
        public String getAllPackageProperties(String packageName) throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetAllPackageProperties(packageName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "GetAllPackageProperties");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the value of the specified property in the specified package.
         */
        public String getPackageProperty(String packageName, String propertyName) throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetPackageProperty(packageName, propertyName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "GetPackageProperty");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get about information on the specified package.
         */
        public String getPackageAboutInfo(String packageName) throws RuntimeErrorException
        {
            try
            {
                return getProxy().syncGetPackageAboutInfo(packageName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "GetPackageAboutInfo");
                return null;  // to keep compiler happy
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Check if the specified package and version exists, and supply a configuration file.
         */
        public void checkPackage(String packageName, String packageVersion, String config) throws RuntimeErrorException
        {
            try
            {
                getProxy().syncCheckPackage(packageName, packageVersion, config);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "checkPackage");
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Download and install the specified package and version, and supply a configuration file.
         */
        public void installPackage(String packageName, String packageVersion, String config) throws RuntimeErrorException
        {
            try
            {
                getProxy().syncInstallPackage(packageName, packageVersion, config);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "InstallPackage");
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Remove the specified package.
         */
        public void removePackage(String packageName) throws RuntimeErrorException
        {
            try
            {
                getProxy().syncRemovePackage(packageName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "RemovePackage");
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Undo a previously installed package.
         */
        public void undoPackage(String packageName) throws RuntimeErrorException
        {
            try
            {
                getProxy().syncUndoPackage(packageName);
            }
            catch (ProxyError e)
            {
                reportProxyActionError(e, "UndoPackage");
            }
            finally
            {
                releaseProxy();
            }
        }


        /**
         * Get the current length of the log data.
         * @return Current length of the log data in characters.
         *         Will return zero if an error occurred.
         */
        public int getLogDataLength()
        {
            try
            {
                // The remote length is a long, and the cast keeps only its low 32 bits. Lengths
                // above Integer.MAX_VALUE wrap to negative values.
                return (int) getLogProxy().syncGetLogDataLength();
            }
            catch (ProxyError e)
            {
                log.debug("Error " + e.getErrorCode() + " [" + e.getErrorDescription() +
                    "] invoking GetLogDataLength on remote runtime monitor");
                // Errors are logged at debug level and reported as 0, never thrown.
                return 0;
            }
            finally
            {
                releaseLogProxy();
            }
        }


        /**
         * Fetch the data from the log file.
         * @param start    Position to start fetching log data
         * @param length   Length of log data to fetch in characters.
         * @return Fetched log data, or an empty string if an error occurred.
         */
        public String getLogData(int start, int length)
        {
            log.debug("DeviceMonitor: getLogData start=" + start + ", len=" + length);
            try
            {
                String data = getLogProxy().syncGetLogData(start, length);
                log.debug("DeviceMonitor: getLogData returned " + data.length() + " chars");
                return data;
            }
            catch (ProxyError e)
            {
                log.debug("Error " + e.getErrorCode() + " [" + e.getErrorDescription() +
                    "] invoking GetLogData on remote runtime monitor");
                return "";      // simply return empty string
            }
            finally
            {
                releaseLogProxy();
            }
        }


        /**
         * Get the last starting point of the server's log data.
         * @return Last starting point of the server's log data.
         *         Will return zero if an error occurred.
         */
        public int getLogStart()
        {
            try
            {
                return (int) getLogProxy().syncGetLogStart();
            }
            catch (ProxyError e)
            {
                log.debug("Error " + e.getErrorCode() + " [" + e.getErrorDescription() +
                    "] invoking GetLogStart on remote runtime monitor");
                return 0;
            }
            finally
            {
                releaseLogProxy();
            }
        }


        /**
         * Set the starting position for future calls to getLogData.
         * @param position    Starting position for log access.
         */
        public void setLogStart(int position)
        {
            log.debug("DeviceMonitor: setLogStart position=" + position);
            try
            {
                getLogProxy().syncSetLogStart(position);
            }
            catch (ProxyError e)
            {
                log.debug("Error " + e.getErrorCode() + " [" + e.getErrorDescription() +
                    "] invoking SetLogStart on remote runtime monitor");
            }
            finally
            {
                releaseLogProxy();
            }
        }


        /**
         * Enable or disable automatic log updates for this monitor.
         * @param logUpdates    True to subscribe to log updates, false to unsubscribe.
         */
        public void setLogUpdates(boolean logUpdates)
        {
            // Subscription changes only when the requested state differs, so repeated calls with
            // the same value do nothing. logProxy is used directly, without the use count.
            if (logUpdates && !this.logUpdates)
            {
                logProxy.subscribe();
                this.logUpdates = true;
            }
            else if (!logUpdates && this.logUpdates)
            {
                logProxy.unsubscribe();
                this.logUpdates = false;
            }
        }


        /**
         * Add the specified event listener.
         * @return true if the listener was added, false if it was already present
         */
        public boolean addEventListener(RuntimeEvents listener)
        {
            // A listener already present is not added twice and gets no second catch-up.
            if (runtimeEvents.contains(listener))
            {
                return false;
            }
            runtimeEvents.add(listener);
            listener.listenerAdded(this);
            // The new listener gets the current state: contexts once the monitor is initialized,
            // log values only when log updates are on and the log is initialized.
            notifyStatus(listener); // bring new listener up to speed
            return true;
        }


        /**
         * Remove the specified event listener.
         * @return true if the listener was removed, false if it wasn't present
         */
        public boolean removeEventListener(RuntimeEvents listener)
        {
            // listenerRemoved is called only when the listener was actually present.
            boolean result = (runtimeEvents.remove(listener));
            if (result)
            {
                listener.listenerRemoved();
            }
            return result;
        }


        /**
         * Execute the specified runnable via the runtime service.
         */
        public void runAction(Runnable action)
        {
            runtime.runAction(action);
        }


        /**
         * Execute the specified runnable via the runtime service after the specified delay in ms.
         */
        public void runAction(Runnable action, long delay)
        {
            runtime.runAction(action, delay);
        }


        /**
         * Execute the specified runnable asynchronously via the runtime service.
         */
        public void runAsync(Runnable action)
        {
            runtime.runAsync(action);
        }


        /**
         * Is the context being shut down?
         */
        public boolean isShutdown()
        {
            return context.isShutdown();
        }


        // private utility methods


        /**
         * Translate the errors generated by the ProxyError exceptions into other kinds of errors.
         */
        private void reportProxyError(ProxyError e, String action) throws RuntimeErrorException
        {
            int errorCode = e.getErrorCode();
            String descr = e.getErrorDescription();
            throw new RuntimeErrorException("Error " + errorCode +
                (descr != null ? (" [" + descr + "]") : "") +
                " invoking " + action + " on remote runtime monitor", errorCode);
        }


        /**
         * Report proxy errors into the RuntimeActionException or RuntimeErrorException categories.
         */
        private void reportProxyActionError(ProxyError e, String action) throws RuntimeErrorException
        {
            int errorCode = e.getErrorCode();
            String descr = e.getErrorDescription();
            log.debug("Error " + errorCode + " [" + descr + "] invoking " + action +
                " on remote runtime monitor");

            // Codes of 800 and above become RuntimeActionException. Its message is the remote
            // description when one is present, otherwise it is built from the code alone. Lower
            // codes become a RuntimeErrorException naming the action.
            if (errorCode >= RuntimeActionException.ACTION_ERROR)
            {
                if (descr != null)
                {
                    // return a regular message
                    throw new RuntimeActionException(descr, errorCode);
                }
                else
                {
                    // return an internationalized message
                    throw new RuntimeActionException(errorCode);
                }
            }
            else
            {
                // return an internal error
                throw new RuntimeErrorException("Error " + errorCode +
                    (descr != null ? (" [" + descr + "]") : "") +
                    " invoking " + action + " on remote runtime monitor", errorCode);
            }
        }


        /**
         * Translate the errors generated by the ProxyError exceptions into other kinds of errors.
         */
        private void reportPropertyError(ProxyError e, String property) throws RuntimeErrorException
        {
            int errorCode = e.getErrorCode();
            String descr = e.getErrorDescription();
            throw new RuntimeErrorException("Error " + errorCode +
                (descr != null ? (" [" + descr + "]") : "") +
                " accessing " + property +
                " property of remote runtime monitor", errorCode);
        }


        /**
         * Get the status of the context specified in the current lastAllContextStatus value.
         * @param contextName    Name of the context to get the status for.
         * @return The context status, or an empty string if the context name was not recognised.
        */
        private String getContextStatusInfo(String contextName)
        {
            String allContextStatus = getAllContextStatus();

            String statusInfo = "";
            int p = 0;
            int op;
            // lastAllContextStatus holds "name,status" pairs joined by commas. For
            // "a,Running,b,Stopped" and contextName "b", the first pass gives p=0, op=1, q=9 and
            // name "a". The second pass gives p=10, op=11, q=19 (the length), so the result is
            // "b,Stopped": the name and status together, not the status alone. An unknown name, or
            // a string with no comma, returns "".
            while ((op = allContextStatus.indexOf(',', p)) != -1)
            {
                int q = allContextStatus.indexOf(',', op + 1);
                if (q == -1)
                {
                    q = allContextStatus.length();
                }
                String name = allContextStatus.substring(p, op);
                if (contextName.equals(name))
                {
                    statusInfo = allContextStatus.substring(p, q);
                    break;
                }
                p = q + 1;
            }
            return statusInfo;
        }


        /**
         * Get the status of the specified component from the current lastAllComponentStatus value.
         * @param componentName    Name of the component to get the status for.
         * @return The component status.
         */
        private String getComponentStatusInfo(String componentName)
        {
            String allComponentStatus = getAllComponentStatus();

            String statusInfo = "";
            int p = 0;
            int op;
            // lastAllComponentStatus holds "name,type,context,status" groups joined by commas.
            // Each pass finds the three inner commas and the group end q. A trailing group with
            // fewer than four fields stops the scan. The result is the whole group, for example
            // "c1,T,ctx,Running".
            while ((op = allComponentStatus.indexOf(',', p)) != -1)
            {
                int op2 = allComponentStatus.indexOf(',', op + 1);
                if (op2 == -1) break;
                int op3 = allComponentStatus.indexOf(',', op2 + 1);
                if (op3 == -1) break;
                int q = allComponentStatus.indexOf(',', op3 + 1);
                if (q == -1)
                {
                    q = allComponentStatus.length();
                }
                String name = allComponentStatus.substring(p, op);
                if (componentName.equals(name))
                {
                    statusInfo = allComponentStatus.substring(p, q);
                    break;
                }
                p = q + 1;
            }
            return statusInfo;
        }


        /**
         * Get the status of all components in the specified context from the current lastAllComponentStatus value.
         * @param contextName    Name of the context to get the component status for.
         * @return The status entries of the components, separated by commas.
         */
        private String getContextComponentStatusInfo(String contextName)
        {
            String allComponentStatus = getAllComponentStatus();

            StringBuilder buffer = new StringBuilder();

            int p = 0;
            int op;
            while ((op = allComponentStatus.indexOf(',', p)) != -1)
            {
                int op2 = allComponentStatus.indexOf(',', op + 1);
                if (op2 == -1) break;
                int op3 = allComponentStatus.indexOf(',', op2 + 1);
                if (op3 == -1) break;
                int q = allComponentStatus.indexOf(',', op3 + 1);
                if (q == -1)
                {
                    q = allComponentStatus.length();
                }
                // The third field of each group is the context. Every matching group is copied in
                // full and joined with commas, so "c1,T,x,Running,c2,U,y,Stopped" with context "x"
                // gives "c1,T,x,Running".
                String context = allComponentStatus.substring(op2 + 1, op3);
                if (contextName.equals(context))
                {
                    if (buffer.length() > 0)
                    {
                        buffer.append(',');
                    }
                    buffer.append(allComponentStatus.substring(p, q));
                }
                p = q + 1;
            }
            return buffer.toString();
        }


        /**
         * Get the status of the context containing the specified component.
         * @param componentName    Name of the component to get the context for.
         * @return The context status entry, or an empty string if not found.
         */
        private String getComponentContextStatusInfo(String componentName)
        {
            String allComponentStatus;
            String allContextStatus;
            // Both status strings are read together under the monitor lock, so the two scans below
            // work on one consistent pair of values.
            synchronized(this)
            {
                allComponentStatus = lastAllComponentStatus;
                allContextStatus = lastAllContextStatus;
            }
            String name = "";
            String contextName = null;

            String statusInfo = "";
            int p = 0;
            int op;
            while ((op = allComponentStatus.indexOf(',', p)) != -1)
            {
                int op2 = allComponentStatus.indexOf(',', op + 1);
                if (op2 == -1) break;
                int op3 = allComponentStatus.indexOf(',', op2 + 1);
                if (op3 == -1) break;
                int q = allComponentStatus.indexOf(',', op3 + 1);
                if (q == -1)
                {
                    q = allComponentStatus.length();
                }
                name = allComponentStatus.substring(p, op);
                if (componentName.equals(name))
                {
                    contextName = allComponentStatus.substring(op2 + 1, op3);
                    break;
                }
                p = q + 1;
            }

            // Second stage: the context found for the component is looked up in the context list.
            // An unknown component or context returns "".
            if (contextName != null)
            {
                p = 0;
                while ((op = allContextStatus.indexOf(',', p)) != -1)
                {
                    int q = allContextStatus.indexOf(',', op + 1);
                    if (q == -1)
                    {
                        q = allContextStatus.length();
                    }
                    name = allContextStatus.substring(p, op);
                    if (contextName.equals(name))
                    {
                        statusInfo = allContextStatus.substring(p, q);
                        break;
                    }
                    p = q + 1;
                }
            }
            return statusInfo;
        }


        /**
         * Initialize current monitor status after remote connection established.
         */
        private void monitorInitializeStatus() throws RuntimeErrorException
        {
            try
            {
                // The property value from the initial event is used here, rather than a
                // synchronous action.
                lastAllContextStatus = getProxy().getPropertyAllContextStatus();
                log.debug("initial value of AllContextStatus=" + lastAllContextStatus);
            }
            catch (ProxyError e)
            {
                reportPropertyError(e, "AllContextStatus");
            }
            finally
            {
                releaseProxy();
            }

            try
            {
                lastAllComponentStatus = getProxy().getPropertyAllComponentStatus();
                log.debug("initial value of AllComponentStatus=" + lastAllComponentStatus);
            }
            catch (ProxyError e)
            {
                reportPropertyError(e, "AllComponentStatus");
            }
            finally
            {
                releaseProxy();
            }

            notifyAllContexts(null);

            // Set only after both strings are loaded and listeners notified. Refreshes and change
            // events before this are ignored, and an error above leaves it false.
            initialized = true;
        }


        /**
         * Initialize current log status after remote connection established.
         */
        private void logInitializeStatus() throws RuntimeErrorException
        {
            // Log values are loaded and announced only when log updates are on, but initializedLog
            // becomes true either way.
            if (logUpdates)
            {
                try
                {
                    lastLogDataLength = getLogProxy().getPropertyLogDataLength();
                    log.debug("initial value of LogDataLength=" + lastLogDataLength);
                }
                catch (ProxyError e)
                {
                    reportPropertyError(e, "LogDataLength");
                }
                finally
                {
                    releaseLogProxy();
                }

                try
                {
                    // read the log start position from the server and store it
                    lastLogStart = getLogProxy().syncGetLogStart();
                    log.debug("initial value of LogStart=" + lastLogStart);
                }
                catch (ProxyError e)
                {
                    reportProxyError(e, "GetLogStart");
                }
                finally
                {
                    releaseLogProxy();
                }

                notifyLogDataLength((int) lastLogDataLength, null);
                notifyLogStart((int) lastLogStart, null);
            }

            initializedLog = true;
        }


        /**
         * Send the current monitor and log status to the specified listener.
         * Used for example when a listener has just been added.
         */
        private void notifyStatus(RuntimeEvents listener)
        {
            if (initialized)
            {
                notifyAllContexts(listener);
            }
            if (logUpdates)
            {
                if (initializedLog)
                {
                    notifyLogDataLength((int) lastLogDataLength, listener);
                    notifyLogStart((int) lastLogStart, listener);
                }
            }
        }


        /**
         * Reinitialize monitor status.
         */
        private void monitorRefreshStatus() throws RuntimeErrorException
        {
            try
            {
                // Refresh uses synchronous actions, unlike initialization, which reads the evented
                // properties.
                lastAllContextStatus = getProxy().syncGetAllContextStatus();
                log.debug("refreshed value of AllContextStatus=" + lastAllContextStatus);
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "GetAllContextStatus");
            }
            finally
            {
                releaseProxy();
            }

            try
            {
                lastAllComponentStatus = getProxy().syncGetAllComponentStatus();
                log.debug("refreshed value of AllComponentStatus=" + lastAllComponentStatus);
            }
            catch (ProxyError e)
            {
                reportProxyError(e, "GetAllComponentStatus");
            }
            finally
            {
                releaseProxy();
            }

            notifyAllContexts(null);
        }


        /**
         * Reinitialize log status.
         */
        private void logRefreshStatus() throws RuntimeErrorException
        {
            if (logUpdates)
            {
                try
                {
                    lastLogDataLength = getLogProxy().getPropertyLogDataLength();
                    log.debug("refreshed value of LogDataLength=" + lastLogDataLength);
                }
                catch (ProxyError e)
                {
                    reportPropertyError(e, "LogDataLength");
                }
                finally
                {
                    releaseLogProxy();
                }

                try
                {
                    // read the log start position from the server and store it
                    lastLogStart = getLogProxy().syncGetLogStart();
                    log.debug("refreshed value of LogStart=" + lastLogStart);
                }
                catch (ProxyError e)
                {
                    reportProxyError(e, "GetLogStart");
                }
                finally
                {
                    releaseLogProxy();
                }

                notifyLogDataLength((int) lastLogDataLength, null);
                notifyLogStart((int) lastLogStart, null);
            }
        }


        /**
         * Refresh all context, component, and log status values.
         * All changes will be notified to all registered listeners.
         */
        private void refreshAllStatus() throws RuntimeErrorException
        {
            if (initialized)
            {
                refreshContextStatus();
                refreshComponentStatus();
            }
            if (logUpdates)
            {
                if (initializedLog)
                {
                    refreshLogDataLength();
                    refreshLogStart();
                }
            }
        }


        /**
         * Refresh log data length.
         * This method is called when the remote runtime monitor sends a LogDataLength event.
         * Listeners are notified if the length has increased.
         */
        private void refreshLogDataLength() throws RuntimeErrorException
        {
            if (initializedLog)
            {
                try
                {
                    long logDataLength = getLogProxy().getPropertyLogDataLength();
                    log.debug("DeviceMonitor: refreshing log data length; logDataLength=" +
                        logDataLength + ", lastLogDataLength=" + lastLogDataLength);
                    // Listeners are told only when the length grows. The value is stored even when
                    // it shrinks, so later growth is measured from the smaller value.
                    if (logDataLength > lastLogDataLength)
                    {
                        notifyLogDataLength((int) logDataLength, null);
                    }
                    lastLogDataLength = logDataLength;
                }
                catch (ProxyError e)
                {
                    reportPropertyError(e, "LogDataLength");
                }
                finally
                {
                    releaseLogProxy();
                }
            }
        }


        /**
         * Refresh log starting pos.
         * This method is called when the remote runtime monitor sends a LogStart event.
         */
        private void refreshLogStart() throws RuntimeErrorException
        {
            if (initializedLog)
            {
                try
                {
                    // read the log start position from the server and store it
                    long logStart = getLogProxy().syncGetLogStart();
                    log.debug("DeviceMonitor: refreshing log start; logStart=" +
                        logStart + ", lastLogStart=" + lastLogStart);
                    // Only a forward move of the start position is announced. A lower value just
                    // resets the baseline.
                    if (logStart > lastLogStart)
                    {
                        notifyLogStart((int) logStart, null);
                    }
                    lastLogStart = logStart;
                }
                catch (ProxyError e)
                {
                    reportProxyError(e, "GetLogStart");
                }
                finally
                {
                    releaseLogProxy();
                }
            }
        }


        /**
         * Notify listeners about the current value of log data length.
         * @param listener   Notifies only this listener if it is non-null.
         */
        private void notifyLogDataLength(int logDataLength, RuntimeEvents listener)
        {
            if (listener == null)
            {
                // runtimeEvents is a CopyOnWriteArrayList, so listeners may be added or removed
                // while this loop runs.
                for (RuntimeEvents l : runtimeEvents)
                {
                    l.logUpdate(logDataLength);
                }
            }
            else
            {
                listener.logUpdate(logDataLength);
            }
        }


        /**
         * Notify listeners about the current value of log start.
         * @param listener   Notifies only this listener if it is non-null.
         */
        private void notifyLogStart(int logStart, RuntimeEvents listener)
        {
            if (listener == null)
            {
                for (RuntimeEvents l : runtimeEvents)
                {
                    l.logUpdateStart(logStart);
                }
            }
            else
            {
                listener.logUpdateStart(logStart);
            }
        }


        /**
         * Refresh context status.
         * This method is called when the remote monitor service sends an AllContextStatus event.
         */
        private void refreshContextStatus() throws RuntimeErrorException
        {
            if (initialized)
            {
                try
                {
                    String newStatus = getProxy().getPropertyAllContextStatus();
                    log.debug("AllContextStatus=" + newStatus);
                    // Compared against the previous value before it is replaced, so only real
                    // changes are announced.
                    compareAllContexts(newStatus);
                    lastAllContextStatus = newStatus;
                }
                catch (ProxyError e)
                {
                    reportPropertyError(e, "AllContextStatus");
                }
                finally
                {
                    releaseProxy();
                }
            }
        }


        /**
         * Refresh component status.
         * This method is called when the remote monitor service sends an AllComponentStatus event.
         */
        private void refreshComponentStatus() throws RuntimeErrorException
        {
            if (initialized)
            {
                try
                {
                    String newStatus = getProxy().getPropertyAllComponentStatus();
                    log.debug("AllComponentStatus=" + newStatus);
                    compareAllComponents(newStatus);
                    lastAllComponentStatus = newStatus;
                }
                catch (ProxyError e)
                {
                    reportPropertyError(e, "AllComponentStatus");
                }
                finally
                {
                    releaseProxy();
                }
            }
        }


        /**
         * Notify the status of all contexts based on the current value of the lastAllContextStatus variable.
         * @param listener   Notifies only this listener if it is non-null.
         */
        private void notifyAllContexts(RuntimeEvents listener)
        {
            int p = 0;
            int op;
            // Walks lastAllContextStatus as "name,status" pairs. For "a,Running,b,Stopped" it
            // yields (a, Running) then (b, Stopped). For each context, its components are notified
            // before the context event itself.
            while ((op = lastAllContextStatus.indexOf(',', p)) != -1)
            {
                String contextName = lastAllContextStatus.substring(p, op);
                int q = lastAllContextStatus.indexOf(',', op + 1);
                if (q == -1)
                {
                    q = lastAllContextStatus.length();
                }
                String status = lastAllContextStatus.substring(op + 1, q);
                // Component events for this context go out before the context's own event, so
                // listeners already know the components when the context state arrives.
                notifyContextComponents(contextName, listener);
                notifyContext(contextName, status, listener);
                p = q + 1;
            }
        }


        /**
         * Perform the actual notification of a context event.
         * @param listener   Notifies only this listener if it is non-null.
         */
        private void notifyContext(String name, String status, RuntimeEvents listener)
        {
            log.debug("DeviceMonitor notifyContext: name=" + name + ", status=" + status);
            if (listener == null)
            {
                for (RuntimeEvents l : runtimeEvents)
                {
                    notifyContextListener(name, status, l);
                }
            }
            else
            {
                notifyContextListener(name, status, listener);
            }
        }


        /**
         * Base method for notifying context events on the specified listener.
         */
        private void notifyContextListener(String name, String status, RuntimeEvents l)
        {
            // Unrecognised status strings produce no event.
            if ("Starting".equals(status))
            {
                l.contextStarting(name);
            }
            else if ("Running".equals(status))
            {
                l.contextRunning(name);
            }
            else if ("Stopping".equals(status))
            {
                l.contextStopping(name);
            }
            else if ("Stopped".equals(status))
            {
                l.contextStopped(name);
            }
            else if ("Failed".equals(status))
            {
                l.contextFailed(name);
            }
        }


        /**
         * Notify the status of all components in the specified context based on the current value of the lastAllComponentStatus variable.
         * @param contextName   Context name.
         * @param listener      Notifies only this listener if it is non-null.
         */
        private void notifyContextComponents(String contextName, RuntimeEvents listener)
        {
            int p = 0;
            int op;
            while ((op = lastAllComponentStatus.indexOf(',', p)) != -1)
            {
                String componentName = lastAllComponentStatus.substring(p, op);
                int op2 = lastAllComponentStatus.indexOf(',', op + 1);
                if (op2 == -1) break;
                String componentType = lastAllComponentStatus.substring(op + 1, op2);
                int op3 = lastAllComponentStatus.indexOf(',', op2 + 1);
                if (op3 == -1) break;
                String componentContext = lastAllComponentStatus.substring(op2 + 1, op3);
                int q = lastAllComponentStatus.indexOf(',', op3 + 1);
                if (q == -1)
                {
                    q = lastAllComponentStatus.length();
                }
                String status = lastAllComponentStatus.substring(op3 + 1, q);
                if (componentContext.equals(contextName))
                {
                    notifyComponent(componentName, componentType, contextName, status, listener);
                }
                p = q + 1;
            }
        }


        /**
         * Perform the actual notification of a component event.
         * @param listener    Notifies only this listener if it is non-null.
         */
        private void notifyComponent(String name, String type, String context, String status, RuntimeEvents listener)
        {
            log.debug("DeviceMonitor notifyComponent: name=" + name + ", type=" + type +
                ", context=" + context + ", status=" + status);
            if (listener == null)
            {
                for (RuntimeEvents l : runtimeEvents)
                {
                    notifyComponentListener(name, type, context, status, l);
                }
            }
            else
            {
                notifyComponentListener(name, type, context, status, listener);
            }
        }


        /**
         * Base method for notifying component events on the specified listener.
         */
        private void notifyComponentListener(String name, String type, String context, String status, RuntimeEvents l)
        {
            // Components have two more states than contexts: Error and Removed. Any other string
            // is ignored.
            if ("Starting".equals(status))
            {
                l.componentStarting(name, type, context);
            }
            else if ("Running".equals(status))
            {
                l.componentRunning(name, type, context);
            }
            else if ("Stopping".equals(status))
            {
                l.componentStopping(name, type, context);
            }
            else if ("Stopped".equals(status))
            {
                l.componentStopped(name, type, context);
            }
            else if ("Failed".equals(status))
            {
                l.componentFailed(name, type, context);
            }
            else if ("Error".equals(status))
            {
                l.componentError(name, type, context);
            }
            else if ("Removed".equals(status))
            {
                l.componentRemoved(name, type, context);
            }
        }


        /**
         * Compare the context status info with the current value of lastAllContextStatus and issue notification events as needed.
         * This is called after getting an update from the service.
         * @param newStatus  New value of the context status as returned by the service.
         */
        private void compareAllContexts(String newStatus)
        {
            int p = 0;
            int np = 0;
            int op;
            // Entries are compared by position, not by name. The i-th old pair is matched against
            // the i-th new pair, and an event is sent only if the names match and the status
            // differs. Entries present only in the old string produce no event.
            while ((op = lastAllContextStatus.indexOf(',', p)) != -1)
            {
                String name = lastAllContextStatus.substring(p, op);
                int nop = newStatus.indexOf(',', np);
                if (nop == -1)
                {
                    break;
                }
                String newName = newStatus.substring(np, nop);
                int q = lastAllContextStatus.indexOf(',', op + 1);
                if (q == -1)
                {
                    q = lastAllContextStatus.length();
                }
                String status = lastAllContextStatus.substring(op + 1, q);
                int nq = newStatus.indexOf(',', nop + 1);
                if (nq == -1)
                {
                    nq = newStatus.length();
                }
                String newStatusStr = newStatus.substring(nop + 1, nq);
                compareContext(name, newName, status, newStatusStr);
                p = q + 1;
                np = nq + 1;
            }
            // Pairs beyond the end of the old list are new contexts, and each is notified with its
            // current status.
            while ((op = newStatus.indexOf(',', np)) != -1)
            {
                String newName = newStatus.substring(np, op);
                int q = newStatus.indexOf(',', op + 1);
                if (q == -1)
                {
                    q = newStatus.length();
                }
                String newStatusStr = newStatus.substring(op + 1, q);
                notifyContext(newName, newStatusStr, null);
                np = q + 1;
            }
        }


        /**
         * Compare a single context status value for changes and issue notification events.
         */
        private void compareContext(String name, String newName, String status, String newStatus)
        {
            if (name.equals(newName))
            {
                if (!status.equals(newStatus))
                {
                    notifyContext(newName, newStatus, null);
                }
            }
        }


        /**
         * Compare the component status info with the current value of lastAllComponentStatus and issue notification events as needed.
         * This is called after getting an update from the service.
         * @param newStatus  New value of the component status as returned by the service.
         */
        private void compareAllComponents(String newStatus)
        {
            int p = 0;
            int np = 0;
            int op, op2, op3, q;
            // Same positional comparison as compareAllContexts, over four-field component groups.
            // A group cut short in either string ends the comparison.
            while ((op = lastAllComponentStatus.indexOf(',', p)) != -1)
            {
                String name = lastAllComponentStatus.substring(p, op);
                int nop = newStatus.indexOf(',', np);
                if (nop == -1)
                {
                    break;
                }
                String newName = newStatus.substring(np, nop);
                op2 = lastAllComponentStatus.indexOf(',', op + 1);
                if (op2 == -1) break;
                String type = lastAllComponentStatus.substring(op + 1, op2);
                int nop2 = newStatus.indexOf(',', nop + 1);
                if (nop2 == -1) break;
                String newType = newStatus.substring(nop + 1, nop2);
                op3 = lastAllComponentStatus.indexOf(',', op2 + 1);
                if (op3 == -1) break;
                String context = lastAllComponentStatus.substring(op2 + 1, op3);
                int nop3 = newStatus.indexOf(',', nop2 + 1);
                if (nop3 == -1) break;
                String newContext = newStatus.substring(nop2 + 1, nop3);
                q = lastAllComponentStatus.indexOf(',', op3 + 1);
                if (q == -1)
                {
                    q = lastAllComponentStatus.length();
                }
                String status = lastAllComponentStatus.substring(op3 + 1, q);
                int nq = newStatus.indexOf(',', nop3 + 1);
                if (nq == -1)
                {
                    nq = newStatus.length();
                }
                String newStatusStr = newStatus.substring(nop3 + 1, nq);
                compareComponent(name, newName, type, newType, context, newContext, status, newStatusStr);
                p = q + 1;
                np = nq + 1;
            }
            // Trailing groups that exist only in the new string are notified as new components. A
            // group with fewer than four fields stops the loop.
            while ((op = newStatus.indexOf(',', np)) != -1)
            {
                String newName = newStatus.substring(np, op);
                int nop2 = newStatus.indexOf(',', op + 1);
                if (nop2 == -1) break;
                String newType = newStatus.substring(op + 1, nop2);
                int nop3 = newStatus.indexOf(',', nop2 + 1);
                if (nop3 == -1) break;
                String newContext = newStatus.substring(nop2 + 1, nop3);
                int nop4 = newStatus.indexOf(',', nop3 + 1);
                if (nop4 == -1) nop4 = newStatus.length();
                String newStatusStr = newStatus.substring(nop3 + 1, nop4);
                notifyComponent(newName, newType, newContext, newStatusStr, null);
                np = nop4 + 1;
            }
        }


        /**
         * Compare a single component status value for changes and issue notification events.
         */
        private void compareComponent(
            String name, String newName,
            String type, String newType,
            String context, String newContext,
            String status, String newStatus)
        {
            // An event is raised only when name and context still match at this position and the
            // status changed. A type change alone raises nothing.
            if (name.equals(newName))
            {
                if (context.equals(newContext))
                {
                    if (!status.equals(newStatus))
                    {
                        notifyComponent(newName, newType, newContext, newStatus, null);
                    }
                }
            }
        }
    }


    /**
     * Class used to handle HTTP requests for module data.
     * No concurrent requests are allowed.
     */
    private class ModuleRequestHandler implements HTTPRequestHandler
    {
        /**
         * Set per request. writing is shared with closeSocket.
         */
        private HTTPContext http;
        private String moduleName;
        private File moduleFile;
        private HTTPRequest httpRequest;
        private boolean writing;

        /**
         * Construct the handler for the specified module.
         *
         * @param http        HTTPContext handling this request.
         * @param moduleName  Module name to fetch.
         * @param moduleFile  Module download file to use.
         */
        public ModuleRequestHandler(HTTPContext http, String moduleName, File moduleFile)
        {
            this.http = http;
            this.moduleName = moduleName;
            this.moduleFile = moduleFile;
        }


        /**
         * Handle an HTTP request.
         *
         * @param httpRequest  Request to handle.
         */
        public void processRequest(HTTPRequest httpRequest) throws IOException
        {
            // One request per handler: a second request while one is active gets 403.
            if (this.httpRequest != null)
            {
                // only one request per instance
                http.errorResponse(httpRequest, "HTTP/1.1 403 Forbidden\r\n",
                    "Multiple requests not allowed");
                return;
            }

            try
            {
                this.httpRequest = httpRequest;

                String path = httpRequest.getPath();

                // try and access the module
                if (!HTTPContext.urlDecode(path, '%').equals(moduleName))
                {
                    http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n",
                        "Incorrect URL specification");
                    return;
                }

                long len = moduleFile.length();
                log.debug("ModuleRequestHandler: resource length is " + len);
                // A missing file also reports length 0, so it gets this 404 too.
                if (len == 0)
                {
                    http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n",
                        "URL resource contains no data");
                    return;
                }

                InputStream iStr;

                try
                {
                    iStr = new FileInputStream(moduleFile);
                }
                catch (IOException e)
                {
                    http.errorResponse(httpRequest, "HTTP/1.1 404 Not Found\r\n",
                        "Unable to read data from URL resource");
                    return;
                }

                try
                {
                    iStr = new BufferedInputStream(iStr);

                    // build up header data
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(HTTPContext.dateHeader());
                    buffer.append("Content-Length: ").append(len).append("\r\n");
                    buffer.append("Content-Type: application/octet-stream\r\n");
                    buffer.append("Connection: ");
                    buffer.append(httpRequest.getKeepAlive() ? "keep-alive" : "close");
                    buffer.append("\r\n");

                    // If the thread was interrupted, the handler returns before any response line
                    // is written.
                    if (Thread.currentThread().isInterrupted())
                    {
                        log.debug("ModuleRequestHandler: thread interrupted");
                        return;
                    }

                    http.okResponse(httpRequest, "HTTP/1.1 200 OK\r\n", buffer.toString());

                    // HEAD gets the headers with the real Content-Length but no body.
                    if (!"HEAD".equals(httpRequest.getMethod()))
                    {
                        // send it all to the caller
                        log.debug("ModuleRequestHandler: writing data: total=" + len +
                            " from file " + moduleFile);
                        BufferedOutputStream bufStr = new BufferedOutputStream(httpRequest.getOutStr());
                        byte[] buf = new byte[8000];
                        long offset = 0;
                        while (offset < len)
                        {
                            int lim;
                            // The last chunk is clipped to the bytes left. For a 20000-byte file
                            // the reads are 8000, 8000, then 4000.
                            if (offset + buf.length > len)
                            {
                                lim = (int) (len - offset);
                            }
                            else
                            {
                                lim = buf.length;
                            }
                            int n = iStr.read(buf, 0, lim);
                            // writing is set under the handler lock so closeSocket sees it while a
                            // block is being sent.
                            synchronized(this)
                            {
                                writing = true;
                            }
                            // Trace output covers only the first 2,400,000 bytes, to bound logging
                            // on large files.
                            if (offset < (2400 * 1000))
                            {
                                log.trace("writing " + n + " bytes: total=" + len);
                            }
                            bufStr.write(buf, 0, n);
                            writing = false;
                            offset += n;
                        }
                        bufStr.flush();
                        log.debug("ModuleRequestHandler: completed writing " + len + " bytes from file " +
                            moduleFile);
                    }
                }
                finally
                {
                    writing = false;

                    try
                    {
                        iStr.close();
                    }
                    catch (IOException e)
                    {
                        // nothing to do
                    }
                }
            }
            finally
            {
                // Clearing the request in the outer finally lets this handler accept a later
                // request after any outcome.
                this.httpRequest = null;
            }
        }


        /**
         * Close the connection used by the specified request.
         * If data is currently being written, the socket is closed immediately.
         *
         * @param httpRequest  Request being handled when the connection closed.
         */
        public synchronized void closeSocket(HTTPRequest httpRequest)
        {
            Socket socket = httpRequest.getSocket();
            try
            {
                if (writing)
                {
                    log.debug("ModuleRequestHandler: forced socket close: " + socket);
                    // Linger with a zero timeout makes close abort the connection at once instead
                    // of waiting for unsent data while a write is in progress.
                    socket.setSoLinger(true, 0);
                }
                else
                {
                    log.debug("ModuleRequestHandler: closing " + socket);
                }
                socket.close();
            }
            catch (IOException e)
            {
                log.debug("ModuleRequestHandler: socket close exception: " + e);
            }
        }
    }


    /**
     * Action used to handle a request to refresh all monitor status info.
     */
    private class MonitorRefreshStatusAction implements Runnable
    {
        private DeviceMonitor monitor;

        /**
         * Create the action to refresh monitor status information.
         * @param monitor   DeviceMonitor to handle the event.
         */
        public MonitorRefreshStatusAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }


        /**
         * Run the action to refresh monitor status information.
         */
        public void run()
        {
            log.debug("MonitorRefreshStatusAction starting");
            try
            {
                monitor.monitorRefreshStatus();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
            log.debug("MonitorRefreshStatusAction ended");
        }
    }


    /**
     * Action used to handle a request to refresh all log status info.
     */
    private class LogRefreshStatusAction implements Runnable
    {
        private DeviceMonitor monitor;

        /**
         * Create the action to refresh log status information.
         * @param monitor   DeviceMonitor to handle the event.
         */
        public LogRefreshStatusAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }


        /**
         * Run the action to refresh log status information.
         */
        public void run()
        {
            log.debug("LogRefreshStatusAction starting");
            try
            {
                monitor.logRefreshStatus();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
            log.debug("LogRefreshStatusAction ended");
        }
    }


    /**
     * Listener for the monitor InitialEvent event.
     */
    private class MonitorInitialEvent implements IPropertyChangeListener
    {
        private DeviceMonitor monitor;

        public MonitorInitialEvent(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void notifyChange()
        {
            log.debug("MonitorInitialEvent: notifyChange time=" + System.currentTimeMillis());
            // Property callbacks only queue work. The remote calls run later on the OhNet action
            // queue.
            ohnet.runAction(new MonitorInitialEventAction(monitor));
        }
    }


    /**
     * Runnable subclass used to process the event via the OhNet action queue.
     */
    private class MonitorInitialEventAction implements Runnable
    {
        private DeviceMonitor monitor;

        public MonitorInitialEventAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void run()
        {
            log.debug("MonitorInitialEventAction starting");
            try
            {
                monitor.monitorInitializeStatus();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
            log.debug("MonitorInitialEventAction ended");
        }
    }


    /**
     * Listener for the log InitialEvent event.
     */
    private class LogInitialEvent implements IPropertyChangeListener
    {
        private DeviceMonitor monitor;

        public LogInitialEvent(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void notifyChange()
        {
            log.debug("LogInitialEvent: notifyChange time=" + System.currentTimeMillis());
            ohnet.runAction(new LogInitialEventAction(monitor));
        }
    }


    /**
     * Runnable subclass used to process the event via the OhNet action queue.
     */
    private class LogInitialEventAction implements Runnable
    {
        private DeviceMonitor monitor;

        public LogInitialEventAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void run()
        {
            log.debug("LogInitialEventAction starting");
            try
            {
                monitor.logInitializeStatus();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
            log.debug("LogInitialEventAction ended");
        }
    }


    /**
     * Listener for the AllContextStatus property.
     */
    private class AllContextStatusChanged implements IPropertyChangeListener
    {
        private DeviceMonitor monitor;

        public AllContextStatusChanged(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void notifyChange()
        {
            log.debug("AllContextStatusChanged: notifyChange time=" + System.currentTimeMillis());
            ohnet.runAction(new AllContextStatusChangedAction(monitor));
        }
    }


    /**
     * Runnable subclass used to process the event via the OhNet action queue.
     */
    private class AllContextStatusChangedAction implements Runnable
    {
        private DeviceMonitor monitor;

        public AllContextStatusChangedAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void run()
        {
            log.debug("AllContextStatusChangedAction starting");
            try
            {
                monitor.refreshContextStatus();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
            log.debug("AllContextStatusChangedAction ended");
        }
    }


    /**
     * Listener for the AllComponentStatus property.
     */
    private class AllComponentStatusChanged implements IPropertyChangeListener
    {
        private DeviceMonitor monitor;

        public AllComponentStatusChanged(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void notifyChange()
        {
            log.debug("AllComponentStatusChanged: notifyChange time=" + System.currentTimeMillis());
            ohnet.runAction(new AllComponentStatusChangedAction(monitor));
        }
    }


    /**
     * Runnable subclass used to process the event via the OhNet action queue.
     */
    private class AllComponentStatusChangedAction implements Runnable
    {
        private DeviceMonitor monitor;

        public AllComponentStatusChangedAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void run()
        {
            log.debug("AllComponentStatusChangedAction starting");
            try
            {
                monitor.refreshComponentStatus();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
            log.debug("AllComponentStatusChangedAction ended");
        }
    }


    /**
     * Listener for the LogDataLength property.
     */
    private class LogDataLengthChanged implements IPropertyChangeListener
    {
        private DeviceMonitor monitor;

        public LogDataLengthChanged(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void notifyChange()
        {
            log.debug("DeviceMonitor: LogDataLength property has changed");
            ohnet.runAction(new LogDataLengthChangedAction(monitor));
        }
    }


    private class LogDataLengthChangedAction implements Runnable
    {
        private DeviceMonitor monitor;

        public LogDataLengthChangedAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void run()
        {
            try
            {
                monitor.refreshLogDataLength();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
        }
    }


    /**
     * Listener for the LogStart property.
     */
    private class LogStartChanged implements IPropertyChangeListener
    {
        private DeviceMonitor monitor;

        public LogStartChanged(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void notifyChange()
        {
            log.debug("DeviceMonitor: LogStart property has changed");
            ohnet.runAction(new LogStartChangedAction(monitor));
        }
    }


    private class LogStartChangedAction implements Runnable
    {
        private DeviceMonitor monitor;

        public LogStartChangedAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void run()
        {
            try
            {
                monitor.refreshLogStart();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
        }
    }


    /**
     * Listener for the generic OhNet property change event.
     */
    private class PropertyChanged implements IPropertyChangeListener
    {
        private DeviceMonitor monitor;

        public PropertyChanged(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void notifyChange()
        {
            log.debug("PropertyChanged: notifyChange time=" + System.currentTimeMillis());
            // A generic change refreshes everything that is initialized: contexts and components,
            // plus log values when log updates are on.
            ohnet.runAction(new PropertyChangedAction(monitor));
        }
    }


    /**
     * Runnable subclass used to process the event via the OhNet action queue.
     */
    private class PropertyChangedAction implements Runnable
    {
        private DeviceMonitor monitor;

        public PropertyChangedAction(DeviceMonitor monitor)
        {
            this.monitor = monitor;
        }

        public void run()
        {
            log.debug("PropertyChangedAction starting");
            try
            {
                monitor.refreshAllStatus();
            }
            catch (RuntimeErrorException e)
            {
                // LATER: do something useful with this error
            }
            log.debug("PropertyChangedAction ended");
        }
    }
}
