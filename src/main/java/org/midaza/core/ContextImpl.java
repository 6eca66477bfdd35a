/*
 * Holds a tree of contexts, each with its components, and drives their lifecycle: start runs
 * components in the order they were added and then child contexts, and stop reverses both. Every
 * change of state goes to the runtime that the whole tree shares. Each component gets a registered
 * name and may carry its own properties and objects; lookups search these first, then this
 * context's, then each parent's up to the root. Service lookup, root properties, config saving and
 * service errors are handed to the RootContextImpl found by walking the parent links, so the
 * topmost context must be one.
 */
package org.midaza.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeEvents;
import org.midaza.StopContextException;

/**
 * A context holds components and child contexts, starts and stops them in order and reports each
 * change of state to the runtime. Properties are looked up in the component's own scope, then in
 * this context's and its parents' up to the root.
 */
public class ContextImpl implements Context, Component {

	protected Log log;
	protected ContextImpl parent;
	protected RuntimeImpl runtime;
	private String name;
	/**
	 * Set only for a context that hosts a service; startComponent uses it to record a
	 * LogErrorException under that service's name.
	 */
	private String serviceName;
	/**
	 * Volatile because components may read isStopping from their own threads while stop runs on
	 * another.
	 */
	private volatile boolean stopping;
	/**
	 * Makes repeated start and stop calls do nothing; addComponent also reads it to start a
	 * component added to a running context at once.
	 */
	private boolean started;
	protected Properties props;
	/**
	 * Objects set with a null component; this map and the per-component maps below are keyed by
	 * component instance and guarded by this context's lock.
	 */
	private Map<String, Object> objects = new HashMap<String, Object>();
	private ArrayList<Component> components = new ArrayList<Component>();
	protected ArrayList<ContextImpl> contexts = new ArrayList<ContextImpl>();
	private Map<Component, String> componentNames = new HashMap<Component, String>();
	private Map<Component, Properties> componentProps = new HashMap<Component, Properties>();
	private Map<Component, Map<String, Object>> componentObjects =
		new HashMap<Component, Map<String, Object>>();

	public ContextImpl(String name, Properties props) {
		this.name = name;
		this.props = props;
	}

	/**
	 * A context is initialised by its parent context, or with null for the root.
	 */
	@Override
	public void init(Log log, Context parent) {
		this.log = log;
		this.parent = (ContextImpl)parent;
		// A child shares its parent's runtime; for the root, which has a null parent, the runtime
		// is left as it is.
		if (parent != null)
			runtime = this.parent.runtime;
	}

	// Lifecycle
	// ---------

	/**
	 * Starts this context's components and then its child contexts; a component that fails is
	 * shown Failed and the others start. StopContextException from a component stops this context
	 * and is passed on.
	 */
	@Override
	public void start() {
		// Checked first so that nothing starts, and no state event is sent, once shutdown has
		// begun.
		if (runtime.isShutdown())
			throw new ShutdownException("Runtime is shutting down");
		if (started)
			return;
		// Set before any component starts, so a component added during this start is started at
		// once by addComponent; the copies below keep such additions out of the loops, and
		// startComponent skips anything the runtime already reports as started.
		started = true;
		stopping = false;
		runtime.contextStarting(this);
		try {
			for (Component component : new ArrayList<Component>(components))
				startComponent(component);
			// Child contexts start only after all of this context's components; a child that stops
			// itself leaves its siblings and this context running.
			for (ContextImpl context : new ArrayList<ContextImpl>(contexts)) {
				try {
					context.start();
				}
				catch (StopContextException e) {
					// that context stopped itself; the others go on
				}
			}
		}
		catch (StopContextException e) {
			// Reached when a component of this context throws StopContextException: because
			// started is already true, stop runs in full, stopping children and running components
			// in reverse, and the exception then goes on to the caller.
			stop();
			throw e;
		}
		catch (ShutdownException e) {
			// Shutdown is not a failure of this context, so it is passed on without a failed
			// event.
			throw e;
		}
		catch (RuntimeException e) {
			// startComponent absorbs each component's own start failure, so only exceptions raised
			// elsewhere in this block mark the whole context failed.
			runtime.contextFailed(this, e);
			throw e;
		}
		// Sent only when every component and child was handled with no exception escaping.
		runtime.contextRunning(this);
	}

	/**
	 * Stops the child contexts and then the components, each in the reverse order of their start.
	 */
	@Override
	public void stop() {
		if (!started)
			return;
		// Stays set for the whole stop, so components can see through isStopping that their
		// context is going down.
		stopping = true;
		runtime.contextStopping(this);
		ArrayList<ContextImpl> contextList = new ArrayList<ContextImpl>(contexts);
		// Children stop first and in reverse order, mirroring start, so no child keeps running
		// after its parent's components have stopped.
		for (int i = contextList.size() - 1; i >= 0; i--)
			contextList.get(i).stop();
		ArrayList<Component> componentList = new ArrayList<Component>(components);
		// stopComponent skips any component the runtime does not report as started.
		for (int i = componentList.size() - 1; i >= 0; i--)
			stopComponent(componentList.get(i));
		started = false;
		stopping = false;
		runtime.contextStopped(this);
	}

	public boolean isStarted() {
		return started;
	}

	public void setStopping(boolean stopping) {
		this.stopping = stopping;
	}

	@Override
	public boolean isStopping() {
		return stopping;
	}

	@Override
	public boolean isShutdown() {
		return runtime.isShutdown();
	}

	// Components
	// ----------

	protected void addContext(ContextImpl context) {
		// Registered under the context's own name, then initialised with this as parent, which
		// gives it this context's log and runtime.
		contexts.add(context);
		RootContextImpl.register(context.getName(), context);
		context.init(log, this);
	}

	/**
	 * Components made by createComponent are initialised here, and started at once if this
	 * context runs.
	 */
	@Override
	public void addComponent(Component component) {
		synchronized (this) {
			components.add(component);
			// A name already given by createComponent or by the named overload is kept; otherwise
			// a unique one is made from the simple class name.
			if (!componentNames.containsKey(component))
				componentNames.put(component, RootContextImpl.uniqueName(
					component.getClass().getSimpleName()));
		}
		// Registration, init and the immediate start happen outside the lock, since a component's
		// init or start receives this context and may call back into it.
		RootContextImpl.register(getComponentName(component), component);
		component.init(log, this);
		if (started)
			startComponent(component);
	}

	protected void addComponent(Component component, String name) {
		synchronized (this) {
			componentNames.put(component, name);
		}
		addComponent(component);
	}

	@Override
	public void startComponent(Component component) {
		// A component the runtime already reports as started is left alone, so a second call does
		// nothing.
		if (runtime.isStarted(component))
			return;
		runtime.componentStarting(component, this);
		try {
			component.start();
		}
		catch (StopContextException | ShutdownException e) {
			// These end the context's start or the whole runtime, so they go on to start instead
			// of marking just this component failed.
			throw e;
		}
		catch (LogErrorException e) {
			// log.error has already written the message; in a service's context the error is also
			// recorded under the service's name, where getServiceError finds it.
			if (serviceName != null)
				setServiceError(e);
			runtime.componentFailed(component, this, e);
			return;
		}
		catch (LogFatalException e) {
			// Already written by log.fatal, so only the failure is recorded.
			runtime.componentFailed(component, this, e);
			return;
		}
		catch (RuntimeException e) {
			// Any other exception is logged here, and the remaining components still start.
			log.reportErrorEx("Component " + getComponentName(component) + " failed to start", e);
			runtime.componentFailed(component, this, e);
			return;
		}
		runtime.componentRunning(component, this);
	}

	@Override
	public void stopComponent(Component component) {
		if (!runtime.isStarted(component))
			return;
		runtime.componentStopping(component, this);
		try {
			component.stop();
		}
		catch (LogErrorException | LogFatalException e) {
			// logged
		}
		catch (RuntimeException e) {
			log.reportErrorEx("Component " + getComponentName(component) + " failed to stop", e);
		}
		// Reported even when the component's stop threw, so the runtime always sees it move on
		// from stopping.
		runtime.componentStopped(component, this);
	}

	@Override
	public void removeComponent(Component component) {
		// Stopped before its records are dropped, so the runtime's events can still look up its
		// name.
		stopComponent(component);
		runtime.componentRemoved(component, this);
		synchronized (this) {
			components.remove(component);
			// Its name leaves the root registry together with its properties and objects.
			RootContextImpl.unregister(componentNames.remove(component));
			componentProps.remove(component);
			componentObjects.remove(component);
		}
	}

	/**
	 * The plain forms mark the component for an error already logged; the report forms log the
	 * cause first.
	 */
	@Override
	public void componentError(Component component, Throwable cause) {
		runtime.componentError(component, this, cause);
	}

	@Override
	public void reportComponentError(Component component, Throwable cause) {
		log.reportErrorEx("Component " + getComponentName(component) + " error", cause);
		componentError(component, cause);
	}

	@Override
	public void componentFatal(Component component, Throwable cause) {
		runtime.componentFailed(component, this, cause);
	}

	@Override
	public void reportComponentFatal(Component component, Throwable cause) {
		log.reportErrorEx("Component " + getComponentName(component) + " failed", cause);
		componentFatal(component, cause);
	}

	@Override
	public synchronized String getComponentName(Component component) {
		return componentNames.get(component);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public <T> T getService(String name, Class<T> resultType) {
		// The root finds the service by name; the cast throws ClassCastException when the object
		// is not a resultType.
		return resultType.cast(getRoot().getService(name).getService());
	}

	@Override
	public Component createComponent(ArrayList<String> params, Class<?> serviceType) {
		return createComponent(params, serviceType, new Object[0], new Class[0]);
	}

	/**
	 * params are key=value texts: type names the class, name the component's name and the others
	 * are the component's own properties.
	 */
	@Override
	public Component createComponent(ArrayList<String> params, Class<?> serviceType, Object args[],
			Class argtypes[]) {
		// Example: type=Player, name=p1 and volume=5 give a Player named p1 whose own property
		// volume is 5; type and name stay among its properties too.
		Properties properties = parseProperties(params, log);
		String type = properties.getProperty("type");
		// log.error throws, so a missing type ends the call here before Factory is reached.
		if (type == null)
			log.error("No type specified for component");
		Component component = (Component)Factory.newInstance(getRoot().getClassLoader(), type, args,
				argtypes, serviceType, log);
		String componentName = properties.getProperty("name");
		// The component is only named and given its properties here; the caller adds it with
		// addComponent, which keeps this name.
		synchronized (this) {
			componentNames.put(component, (componentName != null) ? componentName
					: RootContextImpl.uniqueName(component.getClass().getSimpleName()));
			componentProps.put(component, properties);
		}
		return component;
	}

	// Properties
	// ----------

	@Override
	public String getProperty(String name, Component component) {
		// Example: a component's own volume=5 wins over volume=3 in this context, which in turn
		// wins over a value in the root.
		Properties own = getComponentProps(component, false);
		if (own != null && own.getProperty(name) != null)
			return own.getProperty(name);
		for (ContextImpl context = this; context != null; context = context.parent) {
			String value = context.props.getProperty(name);
			if (value != null)
				return value;
		}
		return null;
	}

	/**
	 * Sets the property for this run in the root scope. Returns "" or why not.
	 */
	@Override
	public String setProperty(String name, String value, Component component) {
		// The component is not used: the value applies to the whole tree for this run.
		return getRoot().setRootProperty(name, value);
	}

	@Override
	public void setLocalProperty(String name, String value, Component component) {
		getComponentProps(component, true).setProperty(name, value);
	}

	@Override
	public String saveProperty(String name, String value, Component component) {
		String result = setProperty(name, value, component);
		// Written to the config file only when the root accepted the value.
		if ("".equals(result))
			result = getRoot().saveToConfigFile(name, value);
		return result;
	}

	@Override
	public void saveLocalProperty(String name, String value, Component component) {
		setLocalProperty(name, value, component);
		// The value is written to the root's config file under the plain name, and that call's
		// result is not returned.
		getRoot().saveToConfigFile(name, value);
	}

	@Override
	public String getSystemProperty(String name) {
		return System.getProperty(name);
	}

	@Override
	public Object getPropertyObject(String name, Component component) {
		synchronized (this) {
			// A component's own entry wins even when its value is null, since containsKey is what
			// is tested.
			Map<String, Object> own = componentObjects.get(component);
			if (own != null && own.containsKey(name))
				return own.get(name);
		}
		for (ContextImpl context = this; context != null; context = context.parent) {
			// Each context is locked only while its own map is read, never two at once.
			synchronized (context) {
				if (context.objects.containsKey(name))
					return context.objects.get(name);
			}
		}
		return null;
	}

	@Override
	public synchronized void setPropertyObject(String name, Object value, Component component) {
		// A null component writes to this context's own objects; a component's map is made on
		// first use.
		Map<String, Object> own = (component != null) ? componentObjects.get(component) : objects;
		if (own == null) {
			own = new HashMap<String, Object>();
			componentObjects.put(component, own);
		}
		own.put(name, value);
	}

	private synchronized Properties getComponentProps(Component component, boolean create) {
		// A null component means this context's own properties, so setLocalProperty with null
		// changes the context's scope.
		if (component == null)
			return props;
		Properties own = componentProps.get(component);
		// Only setters pass create; getProperty passes false, so a lookup leaves no empty entry
		// behind.
		if (own == null && create) {
			own = new Properties();
			componentProps.put(component, own);
		}
		return own;
	}

	// Runtime
	// -------

	@Override
	public void addEventListener(RuntimeEvents listener) {
		runtime.addEventListener(listener);
	}

	@Override
	public void setServiceError(LogErrorException error) {
		getRoot().putServiceError(serviceName, error);
	}

	@Override
	public LogErrorException getServiceError(String name) {
		return getRoot().findServiceError(name);
	}

	@Override
	public String getLaunchError() {
		return runtime.getLaunchError();
	}

	@Override
	public void restartService(String name) {
		getRoot().restartService(name);
	}

	protected void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	protected RootContextImpl getRoot() {
		ContextImpl context = this;
		// The walk stops at the context with no parent, which must be a RootContextImpl or the
		// cast fails.
		while (context.parent != null)
			context = context.parent;
		return (RootContextImpl)context;
	}

	/**
	 * Reads key=value texts; a text without '=' is an error.
	 */
	static Properties parseProperties(ArrayList<String> params, Log log) {
		Properties properties = new Properties();
		for (String param : params) {
			int index = param.indexOf('=');
			// log.error throws, so a text with no '=', or with '=' first, never reaches substring.
			// Example: a=b=c splits at the first '=' into key a and value b=c; a repeated key
			// keeps its last value.
			if (index <= 0)
				log.error("Incorrect syntax for property " + param);
			properties.setProperty(param.substring(0, index), param.substring(index + 1));
		}
		return properties;
	}
}
