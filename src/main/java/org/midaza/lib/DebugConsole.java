package org.midaza.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;

/**
 * The console that Debug installs: it stops the local runtime on Enter like the default console,
 * and also subscribes to the Observer and writes a line for each remote runtime added or removed
 * and for each context and component event such a runtime reports.
 */
public class DebugConsole implements Console, ObserverCallback, RuntimeEvents {

	private String deviceName;
	private Observer observer;
	private Log log;
	private Context context;
	private ConsoleService service;
	private RuntimeActions localRuntime;
	private Thread consoleThread;
	/**
	 * Set only while subscribed, so dispose unsubscribes exactly when init did subscribe.
	 */
	private boolean subscribed;
	/**
	 * Once set, dispose returns at once, and init, monitorAdded and startupComplete do nothing.
	 */
	private boolean disposed;
	/**
	 * Numbers labels from 1 and never reuses one: add two runtimes, remove the first, and the next
	 * one added is "Remote runtime 3".
	 */
	private int runtimeCount;
	/**
	 * One listener per remote runtime, in the order they were added. Guarded by this.
	 */
	private Map<RuntimeProxy, RemoteListener> remotes = new LinkedHashMap<RuntimeProxy, RemoteListener>();

	public DebugConsole(String deviceName, Observer observer, Log log, Context context) {
		this.deviceName = deviceName;
		this.observer = observer;
		this.log = log;
		this.context = context;
	}

	public void init(ConsoleService service) {
		this.service = service;
		localRuntime = context.getService("org.midaza.lib.RuntimeService",
				                       RuntimeActions.class);
		localRuntime.addEventListener(this);
		// Subscribing outside the lock: the Observer calls monitorAdded at once for each runtime
		// it already knows, and those calls take the lock themselves.
		if (observer != null) {
			synchronized (this) {
				if (disposed)
					return;
				subscribed = true;
			}
			// The flag is set first, so a dispose that runs while subscribe is in progress still
			// unsubscribes.
			observer.subscribe(this);
		}
		else {
			log.println("Debug: observer not available, no remote runtimes shown");
		}
	}

	public void setConsole(Console console) {
		// Once startupComplete has started the reader thread the console stays fixed.
		synchronized (this) {
			if (consoleThread != null) {
				log.debug("can't replace a running console");
				return;
			}
		}
		service.replace(this, console);
	}

	public boolean isInteractive() {
		return false;
	}

	public void dispose() {
		log.debug("DebugConsole: dispose");
		boolean unsubscribe;
		ArrayList<RemoteListener> listeners;
		synchronized (this) {
			if (disposed)
				return;
			disposed = true;
			unsubscribe = subscribed;
			subscribed = false;
			// Listeners are copied and cleared under the lock, but their remote runtimes are
			// called only after it is released.
			listeners = new ArrayList<RemoteListener>(remotes.values());
			remotes.clear();
			if (consoleThread != null) {
				log.debug("DebugConsole: interrupting console thread");
				consoleThread.interrupt();
				// Cleared here, unlike in runtimeExit, so after dispose setConsole no longer
				// refuses.
				consoleThread = null;
			}
		}
		if (localRuntime != null)
			localRuntime.removeEventListener(this);
		if (unsubscribe)
			observer.unsubscribe(this);
		for (RemoteListener listener : listeners)
			listener.runtime.removeEventListener(listener);
	}

	public String getDeviceName() {
		return deviceName;
	}

	// ObserverCallback

	public void monitorAdded(RuntimeProxy runtime) {
		RemoteListener listener;
		synchronized (this) {
			// A runtime already shown is ignored, so a repeated monitorAdded adds no second
			// listener.
			if (disposed || remotes.containsKey(runtime))
				return;
			listener = new RemoteListener(runtime, ++runtimeCount);
			remotes.put(runtime, listener);
		}
		// Fetched before the listener is added and outside the lock: the remote call may be slow
		// or fail, and any header an event writes then already has the about info.
		listener.fetchAboutInfo();
		runtime.addEventListener(listener);
		// A runtime whose status is already known gets its line now; otherwise the line is
		// written before its first reported event.
		listener.writeHeader();
	}

	public void monitorRemoved(RuntimeProxy runtime) {
		RemoteListener listener;
		synchronized (this) {
			// A runtime never added, already removed, or removed after dispose is ignored here.
			listener = remotes.remove(runtime);
		}
		if (listener != null) {
			runtime.removeEventListener(listener);
			log.println(listener.label + " removed");
		}
	}

	// RuntimeEvents of the local runtime

	public void listenerAdded(RuntimeActions actions) {
		log.debug("DebugConsole: listenerAdded called with RuntimeActions");
	}

	public void listenerAdded(RuntimeProxy proxy) {
		log.debug("DebugConsole: listenerAdded called with RuntimeProxy");
	}

	public void listenerRemoved() {
		log.debug("DebugConsole: listenerRemoved event");
	}

	public void startupComplete() {
		log.debug("DebugConsole: startupComplete event");
		synchronized (this) {
			if (disposed)
				return;
			log.debug("DebugConsole: starting console thread");
			// A null reader is handled by the thread itself, which then ends at once.
			consoleThread = new ConsoleThread(log.getConsoleReader());
			consoleThread.start();
		}
	}

	public void runtimeExit() {
		log.debug("DebugConsole: runtimeExit event");
		synchronized (this) {
			// The field stays set, so setConsole keeps refusing after exit.
			if (consoleThread != null)
				consoleThread.interrupt();
		}
	}

	/**
	 * The local runtime's log, context and component events aren't shown; only those of remote
	 * runtimes are.
	 */
	public void logUpdateStart(int update) { }

	public void logUpdate(int update) { }

	public void contextStarting(String contextName) { }

	public void contextRunning(String contextName) { }

	public void contextStopping(String contextName) { }

	public void contextStopped(String contextName) { }

	public void contextFailed(String contextName) { }

	public void componentStarting(String componentName, String className, String contextName) { }

	public void componentRunning(String componentName, String className, String contextName) { }

	public void componentStopping(String componentName, String className, String contextName) { }

	public void componentStopped(String componentName, String className, String contextName) { }

	public void componentFailed(String componentName, String className, String contextName) { }

	public void componentError(String componentName, String className, String contextName) { }

	public void componentRemoved(String componentName, String className, String contextName) { }

	/**
	 * Writes the events of one remote runtime. Component events arrive as (component, type,
	 * context), as ObserverService and RuntimeImpl emit them.
	 */
	private class RemoteListener implements RuntimeEvents {

		private RuntimeProxy runtime;
		private String label;
		private String aboutInfo;
		/**
		 * Guarded by this listener, as aboutInfo is; event threads and monitorAdded may call
		 * writeHeader at the same time.
		 */
		private boolean headerWritten;

		public RemoteListener(RuntimeProxy runtime, int index) {
			this.runtime = runtime;
			this.label = "Remote runtime " + index;
		}

		public void fetchAboutInfo() {
			String about;
			try {
				about = runtime.getAboutInfo();
			} catch (RuntimeErrorException e) {
				about = "about info not available (" + e.getMessage() + ")";
			}
			synchronized (this) {
				aboutInfo = about;
			}
		}

		/**
		 * Writes the line naming the runtime once its context status is known.
		 */
		public void writeHeader() {
			// Remote call made outside the lock. A null status means it isn't known yet, and the
			// header waits for a later call.
			String status = runtime.getAllContextStatus();
			synchronized (this) {
				if (headerWritten || status == null)
					return;
				headerWritten = true;
				// Newlines become ';' so the header stays one line: "a\nb" is written as "a;b".
				String about = (aboutInfo == null ? "" : aboutInfo.replace('\n', ';'));
				// Printed inside the lock, so a concurrent event waits until the header is out
				// before writing its own line.
				log.println(label + " added: " + about + " - contexts: " + status);
			}
		}

		private void event(String text) {
			writeHeader();
			log.println(label + ": " + text);
		}

		private void contextEvent(String contextName, String state) {
			event("context " + contextName + " " + state);
		}

		private void componentEvent(String componentName, String className, String contextName,
				String state) {
			event("component " + componentName + " (" + className + ") in context " + contextName +
					" " + state);
		}

		public void listenerAdded(RuntimeActions actions) { }

		public void listenerAdded(RuntimeProxy proxy) { }

		public void listenerRemoved() { }

		public void startupComplete() {
			event("startup complete");
		}

		public void runtimeExit() {
			event("exit");
		}

		public void logUpdate(int size) { }

		public void logUpdateStart(int size) { }

		public void contextStarting(String contextName) {
			contextEvent(contextName, "Starting");
		}

		public void contextRunning(String contextName) {
			contextEvent(contextName, "Running");
		}

		public void contextStopping(String contextName) {
			contextEvent(contextName, "Stopping");
		}

		public void contextStopped(String contextName) {
			contextEvent(contextName, "Stopped");
		}

		public void contextFailed(String contextName) {
			contextEvent(contextName, "Failed");
		}

		public void componentStarting(String componentName, String className, String contextName) {
			componentEvent(componentName, className, contextName, "Starting");
		}

		public void componentRunning(String componentName, String className, String contextName) {
			componentEvent(componentName, className, contextName, "Running");
		}

		public void componentStopping(String componentName, String className, String contextName) {
			componentEvent(componentName, className, contextName, "Stopping");
		}

		public void componentStopped(String componentName, String className, String contextName) {
			componentEvent(componentName, className, contextName, "Stopped");
		}

		public void componentFailed(String componentName, String className, String contextName) {
			componentEvent(componentName, className, contextName, "Failed");
		}

		public void componentError(String componentName, String className, String contextName) {
			componentEvent(componentName, className, contextName, "Error");
		}

		public void componentRemoved(String componentName, String className, String contextName) {
			componentEvent(componentName, className, contextName, "Removed");
		}
	}

	/**
	 * Waits for one line on the console reader, then stops the local runtime. End of input or a
	 * read error ends the thread without stopping anything.
	 */
	private class ConsoleThread extends Thread {

		private BufferedReader in;

		public ConsoleThread(BufferedReader in) {
			super("DebugConsole");
			this.in = in;
		}

		public void run() {
			if (in == null) {
				log.debug("DebugConsole: command input not available");
				return;
			}
			try {
				log.println("Startup complete - press enter to shutdown:", "Startup complete");
				String line = in.readLine();
				if (line == null) {
					log.debug("command input not available");
				} else {
					log.debug("commandLine: >>" + line + "<<");
					// Any line, even an empty one, stops the runtime; the thread reads only once.
					localRuntime.stopRuntime();
				}
			} catch (IOException e) {
				log.debug("exception from in.readLine: " + e);
			}
		}
	}
}
