/*
 * Offers one lazily created console that, once the runtime reports startup complete, waits for a
 * single line on the log's console reader and then asks the runtime to stop. ConsoleService hands
 * the console out through getService, mirrors its isInteractive result into the "interactive"
 * context property, and lets the current console be swapped through replace. DefaultConsole
 * registers itself as a runtime event listener in init and starts a ConsoleThread on
 * startupComplete. The console, the runtime reference and the thread are outer-class fields shared
 * by all three classes, and most changes to the thread field happen under the ConsoleService
 * monitor.
 */
package org.midaza.lib;

import java.io.BufferedReader;
import java.io.IOException;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;

public class ConsoleService implements Component, Service {

	private Log log;
	private Context context;
	private Console localConsole;
	private RuntimeActions localRuntime;
	private Thread consoleThread;
	public ConsoleService() { };
	
	public void init(Log log, Context context) {
		this.log = log;
		this.context = context;
		// The property reads "false" until a console exists; getService and replace overwrite it.
		context.setProperty("interactive", "false", this);
	}

	public void start() {
	}
	
	public synchronized void stop() {
		log.debug("stopping ConsoleService");
		// Only a console that was actually handed out is disposed, which unregisters it and
		// interrupts a running console thread.
		if (localConsole != null)
			localConsole.dispose();
	}

	public synchronized Object getService() {
		// With no console reader from the log there is nothing to read from, and with --noprompt
		// nothing is to be read, so no console is handed out and callers get null.
		if (log.getConsoleReader() == null || "true".equals(context.getProperty(".noPrompt", this)))
			return null;
		// The console is built once; later calls return the same instance until replace swaps it.
		if (localConsole == null) {
			localConsole = new DefaultConsole("local");
			// init registers the console for runtime events, so the console thread can only start
			// after this call.
			localConsole.init(this);
			context.setProperty("interactive", 
					           (localConsole.isInteractive() ? "true" : "false"), this);
		}
		return localConsole;
	}
	
	public String getComponentName() {
		return "console";
	}

	public String getContextName() {
		return "consoleContext";
	}

	public synchronized void replace(Console current, Console replacement) {
		// Only the current console may be swapped; disposing it first removes its listener and
		// interrupts its thread before the replacement registers itself.
		if (current == localConsole) {
			localConsole.dispose();
			localConsole = replacement;
			localConsole.init(this);
			context.setProperty("interactive", 
		           (localConsole.isInteractive() ? "true" : "false"), this);
		} else {
			log.error("ConsoleService: replaced console isn't the current console");
		}
	}

	public class DefaultConsole implements Console, RuntimeEvents {

		private String deviceName;
		
		public DefaultConsole(String deviceName) {
			this.deviceName = deviceName;
		}
		
		public void init(ConsoleService service) {
			// localRuntime is an outer field, so each init overwrites it and ConsoleThread uses
			// whichever runtime was looked up last.
			localRuntime = context.getService("org.midaza.lib.RuntimeService",
				                       RuntimeActions.class);
			localRuntime.addEventListener(this);
		}

		public void setConsole(Console console) {
			// A swap is only allowed before startupComplete has created the console thread;
			// afterwards the request is only logged.
			if (consoleThread == null)
				replace(this, console);
			else
				log.debug("can't replace a running console");
		}
		
		public boolean isInteractive() {
			// Always false, so this console always leaves "interactive" set to "false".
			return false;
		}
		
		public void dispose() {
			log.debug("DefaultConsole: dispose");
			// Unregistering first keeps a later startupComplete from starting a thread for a
			// disposed console.
			localRuntime.removeEventListener(this);
			synchronized(ConsoleService.this) {
				if (consoleThread != null) {
					log.debug("DefaultConsole: interrupting console thread");
					consoleThread.interrupt();
					// Clearing the field lets a later setConsole pass its null check; runtimeExit,
					// by contrast, leaves it set.
					consoleThread = null;
				}
			}
		}

		public String getDeviceName() {
			return deviceName;
		}

		// RuntimeEvents
		public void listenerAdded(RuntimeActions actions) {
			log.debug("ConsoleService: listenerAdded called with RuntimeActions");
		}
		
		public void listenerAdded(RuntimeProxy proxy) {
			log.debug("ConsoleService: listenerAdded called with RuntimeProxy");
		}
		
		public void listenerRemoved() {
			log.debug("ConsoleService: listenerRemoved event");
		}
		
		public void startupComplete() {
			log.debug("ConsoleService: startupComplete event");
			synchronized(ConsoleService.this) {
				log.debug("ConsoleService: starting console thread");
				// Every startupComplete event creates a new thread, and the field keeps only the
				// latest one.
				consoleThread = new ConsoleThread();
				consoleThread.start();
			}
		}
		
		public void runtimeExit() {
			log.debug("ConsoleService: runtimeExit event");
			synchronized(ConsoleService.this) {
				if (consoleThread != null) {
					log.debug("ConsoleService: interrupting console thread");
					consoleThread.interrupt();
				}
			}
		}
		
		public void logUpdateStart(int update) { }
		
		public void logUpdate(int update) { }

		public void contextStarting(String contextName) {
			log.debug("ConsoleService: contextStarting event for " + contextName);
		}

		public void contextRunning(String contextName) {
			log.debug("ConsoleService: contextRunning event for " + contextName);
		}

		public void contextStopping(String contextName) {
			log.debug("ConsoleService: contextStopping event for " + contextName);
		}

		public void contextStopped(String contextName) {
			log.debug("ConsoleService: contextStopped event for " + contextName);
		}

		public void contextFailed(String contextName) {
			log.debug("ConsoleService: contextFailed event for " + contextName);
		}

		public void componentStarting(String contextName, String componentName,
				String className) {
		}

		public void componentRunning(String contextName, String componentName,
				String className) {
		}

		public void componentStopping(String contextName, String componentName,
				String className) {
		}

		public void componentStopped(String contextName, String componentName,
				String className) {
		}

		public void componentFailed(String contextName, String componentName,
				String className) {
		}

		public void componentError(String contextName, String componentName,
				String className) {
		}

		public void componentRemoved(String contextName, String componentName,
				String className) {
		}
	
	}

	private class ConsoleThread extends Thread {
		
		private BufferedReader in;

		public ConsoleThread() {
			// The reader is fetched once at construction; getService only hands out a console when
			// this reader was non-null.
			this.in = log.getConsoleReader();
		}
		
		public void run() {
			try {
				log.println("Startup complete - press enter to shutdown:", "Startup complete");
				String line = in.readLine();
				// Any line, even an empty one, stops the runtime; null means the input ended, so
				// the runtime keeps running.
				if (line == null) {
					log.debug("command input not available");
				} else {
					log.debug("commandLine: >>" + line + "<<");
					localRuntime.stopRuntime();
				}
			} catch (IOException e) {
				// A read failure is only logged and the runtime is not stopped.
				log.debug("exception from in.readLine: " + e);
			}
			
		}
	}


	
}
