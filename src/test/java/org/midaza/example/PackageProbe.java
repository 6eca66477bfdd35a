/*
 * Runs a scripted list of RuntimeActions calls when it starts. start picks calls, or relaunchCalls
 * when .relaunch is "true", splits the list on commas and each entry on colons, and dispatches
 * each entry through call. It logs either the result or the RuntimeActionException's code and
 * message. Calls run in list order, and a failing call does not stop the ones after it.
 */
package org.midaza.example;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;

/**
 * A component for the package tests: at start it makes the RuntimeActions calls that calls= lists
 * (or relaunchCalls= after a relaunch), comma separated as op:arg:arg, and logs each as
 * "pkg op:args = result" or "pkg op:args ! code message". pkgUrl= and modUrl= are the base URLs
 * for check and install.
 */
public class PackageProbe implements Component {

	private Log log;
	private Context context;

	public void init(Log log, Context context) {
		this.log = log;
		this.context = context;
	}

	public void start() {
		RuntimeActions runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
		boolean relaunched = "true".equals(context.getProperty(".relaunch", this));
		String calls = context.getProperty(relaunched ? "relaunchCalls" : "calls", this);
		String pkgUrl = context.getProperty("pkgUrl", this);
		String modUrl = context.getProperty("modUrl", this);
		// A missing list becomes "", which splits into one empty entry, so a single call with op
		// "" runs and logs "unknown call".
		for (String call : (calls != null ? calls : "").split(",")) {
			// Adding "::" makes sure a[1] and a[2] exist, and the limit -1 keeps empty fields. For
			// example, "module:x.jar" becomes "module:x.jar::" and splits into module, x.jar, "",
			// "".
			String a[] = (call + "::").split(":", -1);
			try {
				log.info("pkg " + call + " = " + call(runtime, a[0], a[1], a[2], pkgUrl, modUrl));
			}
			catch (RuntimeActionException e) {
				log.info("pkg " + call + " ! " + e.getCode() + " " + e.getMessage());
			}
		}
	}

	private String call(RuntimeActions runtime, String op, String arg, String arg2, String pkgUrl,
			String modUrl) throws RuntimeActionException {
		switch (op) {
		case "modules": return runtime.getAllModuleStatus();
		case "module": return runtime.getModuleStatus(arg);
		case "packages": return runtime.getAllPackageStatus();
		case "package": return runtime.getPackageStatus(arg);
		case "props": return runtime.getAllPackageProperties(arg);
		case "prop": return runtime.getPackageProperty(arg, arg2);
		case "pkgabout": return runtime.getPackageAboutInfo(arg);
		case "about": return runtime.getAboutInfo();
		case "error": return runtime.getLaunchError();
		// These actions return nothing, so "ok" is logged when they return without throwing.
		case "check": runtime.checkPackage(arg, pkgUrl, modUrl); return "ok";
		case "install": runtime.installPackage(arg, pkgUrl, modUrl); return "ok";
		case "remove": runtime.removePackage(arg); return "ok";
		case "undo": runtime.undoPackage(arg); return "ok";
		case "relaunch": runtime.relaunchRuntime(); return "ok";
		case "stop": runtime.stopRuntime(); return "ok";
		// Tries to load arg through this component's own class loader and reports whether that
		// loader can see the class.
		case "class":
			try {
				getClass().getClassLoader().loadClass(arg);
				return "found";
			}
			catch (ClassNotFoundException e) {
				return "missing";
			}
		default: return "unknown call";
		}
	}

	public void stop() {
	}
}
