package org.midaza.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LogErrorException;
import org.midaza.RuntimeActions;
import org.midaza.Service;

/**
 * The top context. Its properties are the launcher's (config file, properties file, --set); it
 * makes the contexts of --context and the services, and knows every context and component by name.
 */
public class RootContextImpl extends ContextImpl {

	private static final String RUNTIME_SERVICE = "org.midaza.lib.RuntimeService";

	// names of the contexts and components of the current launch
	private static Map<String, Component> registry = new HashMap<String, Component>();

	private ClassLoader classLoader;
	private Map<String, Service> services = new HashMap<String, Service>();
	private Map<String, LogErrorException> serviceErrors = new HashMap<String, LogErrorException>();

	public RootContextImpl(Properties props, ClassLoader classLoader) {
		super("root", props);
		this.classLoader = classLoader;
		// Locks the class object, the same lock the static synchronized methods take, so the reset
		// can't interleave with a lookup or a registration. Each new root drops the names of the
		// previous launch.
		synchronized (RootContextImpl.class) {
			registry = new HashMap<String, Component>();
		}
		// The root registers itself after the reset, so a fresh registry always holds it.
		register(getName(), this);
	}

	public void initContext(RuntimeImpl runtime) {
		this.runtime = runtime;
	}

	/**
	 * Returns the context or component of that name, or null.
	 */
	public static synchronized Component getComponent(String name) {
		return registry.get(name);
	}

	static synchronized void register(String name, Component component) {
		registry.put(name, component);
	}

	static synchronized void unregister(String name) {
		registry.remove(name);
	}

	/**
	 * Returns base, or base with the first number that makes it a name not yet given.
	 */
	static synchronized String uniqueName(String base) {
		String name = base;
		// Starts at 2: with "context" and "context2" taken, this returns "context3". The name is
		// returned, not registered.
		for (int i = 2; registry.containsKey(name); i++)
			name = base + i;
		return name;
	}

	/**
	 * params are key=value texts; name= names the context, the others are its properties.
	 */
	public Context createContext(ArrayList<String> params) {
		Properties properties = parseProperties(params, log);
		String name = properties.getProperty("name");
		// A name= given is used as it stands; only the default name is made unique.
		ContextImpl context = new ContextImpl((name != null) ? name : uniqueName("context"),
				properties);
		addContext(context);
		return context;
	}

	ClassLoader getClassLoader() {
		return classLoader;
	}

	// Services
	// --------

	/**
	 * The first request for a service creates it in a context of its own and starts it.
	 */
	public synchronized Service getService(String className) {
		Service service = services.get(className);
		if (service != null)
			return service;
		// Only the runtime service is built with the runtime, passed as RuntimeActions; every
		// other service class is built with no arguments.
		boolean runtimeService = RUNTIME_SERVICE.equals(className);
		service = (Service)Factory.newInstance(classLoader, className,
				runtimeService ? new Object[] { runtime } : new Object[0],
				runtimeService ? new Class[] { RuntimeActions.class } : new Class[0],
				Service.class, log);
		// Stored before the service starts, so a request for the same class during start, on this
		// thread, gets this instance rather than a second one.
		services.put(className, service);
		ContextImpl context = runtime.getServiceContext(service.getContextName());
		// Services naming the same context share it; the service that creates the context gives it
		// its class name.
		if (context == null) {
			context = new ContextImpl(service.getContextName(), new Properties());
			context.setServiceName(className);
			addContext(context);
		}
		context.addComponent((Component)service, service.getComponentName());
		context.start();
		return service;
	}

	public synchronized ContextImpl findServiceContext(String name) {
		for (ContextImpl context : contexts) {
			if (context.getName().equals(name))
				return context;
		}
		return null;
	}

	synchronized void putServiceError(String className, LogErrorException error) {
		serviceErrors.put(className, error);
	}

	synchronized LogErrorException findServiceError(String className) {
		return serviceErrors.get(className);
	}

	@Override
	public void restartService(String className) {
		Service service;
		synchronized (this) {
			service = services.get(className);
			// A stored error is dropped even when no such service exists.
			serviceErrors.remove(className);
		}
		if (service == null)
			return;
		// Stop and start run outside the lock; findServiceContext holds it for the lookup only.
		ContextImpl context = findServiceContext(service.getContextName());
		context.stopComponent((Component)service);
		context.startComponent((Component)service);
	}

	// Properties
	// ----------

	/**
	 * logLevel, logFile and logPrefix apply to the log at once; a value the log refuses is not
	 * set. Returns "" or why not.
	 */
	String setRootProperty(String name, String value) {
		LogImpl logImpl = (LogImpl)log;
		String result = "";
		if ("logLevel".equals(name)) {
			result = logImpl.setLevel(value);
		}
		else if ("logFile".equals(name)) {
			File file = null;
			// "-" means no log file. A relative path resolves against .configDir, or against the
			// working directory when that is unset.
			if (!"-".equals(value)) {
				file = new File(value);
				if (!file.isAbsolute())
					file = new File(props.getProperty(".configDir", "."), value);
			}
			result = logImpl.setFile(file, "true".equals(props.getProperty(".relaunch")));
		}
		else if ("logPrefix".equals(name)) {
			logImpl.setPrefix(value);
		}
		// Names other than the three log properties are always stored, since their result stays
		// "".
		if ("".equals(result))
			props.setProperty(name, value);
		return result;
	}

	/**
	 * Writes name=value into the config file, keeping what it holds. Returns "" or why not.
	 */
	synchronized String saveToConfigFile(String name, String value) {
		File configFile = new File(props.getProperty(".configFile"));
		Properties saved = new Properties();
		try {
			// A missing config file fails here, so nothing is written and the file is not created.
			try (InputStream in = new FileInputStream(configFile)) {
				saved.load(in);
			}
			saved.setProperty(name, value);
			// store rewrites the whole file from the loaded keys, so comments and key order of the
			// old file are not kept.
			try (OutputStream out = new FileOutputStream(configFile)) {
				saved.store(out, null);
			}
		}
		catch (IOException e) {
			return "Unable to save property " + name + " in " + configFile + ": " + e.getMessage();
		}
		return "";
	}
}
