package org.midaza.example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.openhome.net.controlpoint.DvActionError;
import org.openhome.net.controlpoint.DvDevice;

/**
 * The remote runtime for the Observer: publishes the runtime it runs in on the ohNet stand-in's
 * in-process network as a midaza.org:Monitor:1 device with the Monitor:1 and Log:1 services.
 * Each action is answered by the RuntimeActions call of the same name (StartContext by
 * startContext, ...); the evented values follow the runtime's events. Properties: udn= names the
 * device (default "midaza-example-runtime").
 */
public class RuntimePublisher implements Component {

	private Log log;
	private Context context;
	private RuntimeActions runtime;
	private RuntimeEvents events;
	private DvDevice device;

	public void init(Log log, Context context) {
		this.log = log;
		this.context = context;
	}

	public void start() {
		// Looked up in start(), not init().
		runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
		String udn = context.getProperty("udn", this);
		// A missing or empty udn= both give the default.
		if (udn == null || udn.isEmpty())
			udn = "midaza-example-runtime";
		device = new DvDevice(udn, "midaza.org:Monitor:1", this::invokeAction);
		device.addService("midaza.org", "Monitor", 1);
		device.addService("midaza.org", "Log", 1);
		publishStatus();
		// Any context or component event republishes both status strings; log events move the
		// log values. Values set before enable() are the device's initial values.
		events = (RuntimeEvents) Proxy.newProxyInstance(RuntimeEvents.class.getClassLoader(),
				new Class<?>[] { RuntimeEvents.class }, (proxy, method, args) -> {
			String name = method.getName();
			// equals, hashCode and toString also come through this handler. They are answered by
			// identity so the proxy can be compared and hashed.
			if (name.equals("equals"))
				return proxy == args[0];
			if (name.equals("hashCode"))
				return System.identityHashCode(proxy);
			if (name.equals("toString"))
				return "RuntimePublisher events";
			// listenerAdded, listenerRemoved, startupComplete and runtimeExit change no value.
			if (name.startsWith("context") || name.startsWith("component"))
				publishStatus();
			else if (name.equals("logUpdate")) {
				// LogDataLength is evented by both services.
				device.setPropertyUint("Monitor", "LogDataLength", (Integer) args[0]);
				device.setPropertyUint("Log", "LogDataLength", (Integer) args[0]);
			}
			else if (name.equals("logUpdateStart"))
				device.setPropertyUint("Log", "LogStart", (Integer) args[0]);
			return null;
		});
		runtime.addEventListener(events);
		device.enable();
		log.info("RuntimePublisher: published device " + udn);
	}

	public void stop() {
		// The null checks cover a stop() after a start() that failed early.
		if (runtime != null)
			runtime.removeEventListener(events);
		if (device != null)
			device.disable();
		log.info("RuntimePublisher: device taken off");
	}

	/**
	 * Keeps the two status writes of concurrent events together.
	 */
	private synchronized void publishStatus() {
		device.setPropertyString("Monitor", "AllContextStatus", runtime.getAllContextStatus());
		device.setPropertyString("Monitor", "AllComponentStatus", runtime.getAllComponentStatus());
	}

	/**
	 * Answers action X of either service by RuntimeActions.x with the inputs in order (a uint as
	 * int); a RuntimeActionException becomes a DvActionError with its code and message.
	 */
	private Object[] invokeAction(String service, String action, Object[] inputs) throws Exception {
		// "StartContext" becomes "startContext".
		String name = Character.toLowerCase(action.charAt(0)) + action.substring(1);
		// Matched by name and number of inputs only. The first such method wins.
		for (Method method : RuntimeActions.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name) || types.length != inputs.length)
				continue;
			Object[] args = new Object[inputs.length];
			for (int i = 0; i < args.length; i++)
				args[i] = (types[i] == int.class ? (Object) ((Long) inputs[i]).intValue() : inputs[i]);
			try {
				Object result = method.invoke(runtime, args);
				// A void method gives no outputs, any other gives one.
				return (method.getReturnType() == void.class ? null : new Object[] { result });
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeActionException) {
					RuntimeActionException error = (RuntimeActionException) e.getCause();
					throw new DvActionError(error.getCode(), error.getMessage());
				}
				// Any other cause is rethrown as the InvocationTargetException.
				throw e;
			}
		}
		throw new DvActionError(401, "Invalid Action: " + service + " " + action);
	}
}
