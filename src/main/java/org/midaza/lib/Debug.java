/*
 * Puts a DebugConsole, built from the observer service, the log and the context, in place of the
 * console from ConsoleService when the component starts, and disposes it when the component stops.
 */
package org.midaza.lib;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;

public class Debug implements Component {

	private Log log;
	private Context context;
	private Console debugConsole;
	
	public Debug() { }

	public void init(Log log, Context context) {
		this.log = log;
		this.context = context; 
	}
	
	public void start() {
		log.debug("starting debug console");
		Observer observer = context.getService("org.midaza.lib.ObserverService",
				                                   Observer.class);
		Console console = context.getService("org.midaza.lib.ConsoleService",
				                                  Console.class);
		if (console != null) {
			debugConsole = new DebugConsole("local", observer, log, context);
			// With ConsoleService's DefaultConsole, this swap is ignored once its console thread
			// has started.
			console.setConsole(debugConsole);
		} else {
			// debugConsole stays null here, so stop has nothing to dispose.
			log.error("Debug: console not available");
		}
	}
	
	public synchronized void stop() {
		if (debugConsole != null) {
			debugConsole.dispose();
			debugConsole = null;
		}
	}

}
