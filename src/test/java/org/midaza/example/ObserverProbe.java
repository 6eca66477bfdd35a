/*
 * Compares a local runtime with a remote one seen through the Observer. start puts a recording
 * listener on the local runtime, subscribes to the Observer unless the run is "status", and hands
 * the checks to runAsync, so start returns before the startupComplete event that the job waits
 * for. The job takes the first added proxy and waits until the proxy's status matches the local
 * one, then runs checkAll, checkRemove or checkDebug. The Observer callbacks only push proxies
 * onto two blocking queues, and two Recorders collect event lines for the checks to wait on. Each
 * outcome is logged as an "observer" line, and any throwable ends the job with "failed:".
 */
package org.midaza.example;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.lib.Observer;
import org.midaza.lib.ObserverCallback;

/**
 * A test component that subscribes to the Observer and works on the first remote runtime it is
 * given (the RuntimePublisher in the same process), logging "observer ..." lines for the tests.
 * check= picks the run: "all" (the RuntimeProxy calls, then stopRuntime through the proxy),
 * "remove" (device taken off, then ObserverService stopped), "debug" (context changes and removal
 * for DebugConsole) or "status" (logs the status of the component status= names, then stops).
 * A remote answer that differs from the local runtime's is logged with "differs".
 */
public class ObserverProbe implements Component, ObserverCallback {

	private Log log;
	private Context context;
	private RuntimeActions runtime;
	private Observer observer;
	/**
	 * monitorAdded fills this queue on whatever thread the Observer calls from, and take drains it
	 * in the async job, so the blocking queue carries proxies between those threads.
	 */
	private BlockingQueue<RuntimeProxy> added = new LinkedBlockingQueue<RuntimeProxy>();
	private BlockingQueue<RuntimeProxy> removed = new LinkedBlockingQueue<RuntimeProxy>();
	/**
	 * local records the local runtime's events from start on, and remote records the proxy's
	 * events from firstInStep on; lines pile up until clear is called.
	 */
	private Recorder local = new Recorder();
	private Recorder remote = new Recorder();

	public void init(Log log, Context context) {
		this.log = log;
		this.context = context;
	}

	public void start() {
		runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
		runtime.addEventListener(local.events);
		// check is read once and captured by the lambda; any value other than "status", "all" or
		// "remove" falls through to checkDebug.
		String check = context.getProperty("check", this);
		// In a status run the Observer is never looked up, so observer stays null and stop skips
		// unsubscribe.
		if (!"status".equals(check)) {
			observer = context.getService("org.midaza.lib.ObserverService", Observer.class);
			observer.subscribe(this);
		}
		runtime.runAsync(() -> {
			try {
				local.await("startupComplete");
				if ("status".equals(check)) {
					String name = context.getProperty("status", this);
					say("component " + name + " " + runtime.getComponentStatus(name));
					runtime.stopRuntime();
					return;
				}
				RuntimeProxy proxy = firstInStep();
				if ("all".equals(check))
					checkAll(proxy);
				else if ("remove".equals(check))
					checkRemove(proxy);
				else
					checkDebug();
				say("done");
			} catch (Throwable e) {
				say("failed: " + e);
			}
		});
	}

	public void stop() {
		if (observer != null)
			observer.unsubscribe(this);
	}

	public void monitorAdded(RuntimeProxy proxy) {
		added.add(proxy);
	}

	public void monitorRemoved(RuntimeProxy proxy) {
		removed.add(proxy);
	}

	private void say(String text) {
		log.info("observer " + text);
	}

	private void same(String what, Object remote, Object local) {
		// Equality that accepts null, so a value that is null on both sides counts as the same.
		boolean same = (remote == null ? local == null : remote.equals(local));
		// For example, remote "Running" against local "Stopped" logs "contextStatus Running (local
		// differs: Stopped)".
		say(what + " " + remote + (same ? "" : " (local differs: " + local + ")"));
	}

	private static RuntimeProxy take(BlockingQueue<RuntimeProxy> queue) throws InterruptedException {
		// Waits at most 20 seconds; poll returns null when no callback arrived in time, and that
		// becomes an AssertionError for the job's catch.
		RuntimeProxy proxy = queue.poll(20, TimeUnit.SECONDS);
		if (proxy == null)
			throw new AssertionError("no monitor event");
		return proxy;
	}

	/** The next runtime added, once its status has caught up with the local runtime's. */
	private RuntimeProxy firstInStep() throws Exception {
		RuntimeProxy proxy = take(added);
		proxy.addEventListener(remote.events);
		return inStep(proxy);
	}

	/** Waits until the status the proxy keeps from its events is the local runtime's. */
	private RuntimeProxy inStep(RuntimeProxy proxy) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds, comparing both the context and the
		// component status; a mismatch in either one keeps it waiting.
		for (int i = 0; i < 200; i++) {
			if (runtime.getAllContextStatus().equals(proxy.getAllContextStatus()) &&
					runtime.getAllComponentStatus().equals(proxy.getAllComponentStatus()))
				return proxy;
			Thread.sleep(50);
		}
		throw new AssertionError("remote status not in step: " + proxy.getAllContextStatus());
	}

	private void checkAll(RuntimeProxy proxy) throws Exception {
		// status and information
		say("remote events " + remote.await("componentRunning x1") + ", " + remote.await("contextRunning c1"));
		same("allContextStatus", proxy.getAllContextStatus(), runtime.getAllContextStatus());
		same("contextStatus", proxy.getContextStatus("c1"), runtime.getContextStatus("c1"));
		same("componentStatus", proxy.getComponentStatus("bad"), runtime.getComponentStatus("bad"));
		same("contextComponentStatusList", proxy.getContextComponentStatusList("c1"),
				runtime.getContextComponentStatusList("c1"));
		same("componentContextStatus", proxy.getComponentContextStatus("x1"),
				runtime.getComponentContextStatus("x1"));
		same("aboutInfo", proxy.getAboutInfo(), runtime.getAboutInfo());
		same("runtimeVersion", proxy.getRuntimeVersion(), runtime.getRuntimeVersion());
		same("errorInfo", proxy.getErrorInfo(), runtime.getErrorInfo());
		same("hostAndPort", proxy.getHostAndPort(), runtime.getHostAndPort());

		// properties: root, a component's scope, an unknown component; set and save
		say("property root k=" + proxy.getProperty("", "k") + " x1 k=" + proxy.getProperty("x1", "k") +
				" nosuch k=[" + proxy.getProperty("nosuch", "k") + "]");
		// The value is read back from the local runtime, so the line shows whether the remote set
		// reached it.
		say("setProperty k2 [" + proxy.setProperty("", "k2", "v2") + "] now " + runtime.getProperty("", "k2"));
		say("saveProperty k3 [" + proxy.saveProperty("", "k3", "v3") + "] now " + runtime.getProperty("", "k3"));
		say("setProperty nosuch " + proxy.setProperty("nosuch", "a", "b"));

		// contexts and their events
		remote.clear();
		proxy.stopContext("c1");
		say("stopContext events " + remote.await("componentStopped x1") + ", " + remote.await("contextStopped c1"));
		// The events can arrive before the proxy's kept status changes, so inStep waits for it to
		// catch up before the comparison.
		same("stopped contextStatus", inStep(proxy).getContextStatus("c1"), runtime.getContextStatus("c1"));
		remote.clear();
		proxy.startContext("c1");
		say("startContext events " + remote.await("componentRunning x1") + ", " + remote.await("contextRunning c1"));
		// error turns each side's failure into class, code and message, so the remote failure can
		// be compared with the local one as text.
		same("unknown context", error(() -> proxy.stopContext("nosuch")), error(() -> runtime.stopContext("nosuch")));

		// modules and packages
		String pkg = "midaza-" + runtime.getRuntimeVersion();
		same("allModuleStatus", proxy.getAllModuleStatus(), runtime.getAllModuleStatus());
		same("moduleStatus", proxy.getModuleStatus(pkg + ".jar"), runtime.getModuleStatus(pkg + ".jar"));
		same("allPackageStatus", proxy.getAllPackageStatus(), runtime.getAllPackageStatus());
		same("packageStatus", proxy.getPackageStatus(pkg), runtime.getPackageStatus(pkg));
		same("allPackageProperties", proxy.getAllPackageProperties(pkg), runtime.getAllPackageProperties(pkg));
		same("packageProperty", proxy.getPackageProperty(pkg, ".version"), runtime.getPackageProperty(pkg, ".version"));
		same("packageAboutInfo", proxy.getPackageAboutInfo(pkg), runtime.getPackageAboutInfo(pkg));
		same("removePackage", error(() -> proxy.removePackage(pkg)), error(() -> runtime.removePackage(pkg)));
		same("undoPackage", error(() -> proxy.undoPackage(pkg)), error(() -> runtime.undoPackage(pkg)));
		same("checkPackage", error(() -> proxy.checkPackage("bad name", "", "")),
				error(() -> runtime.checkPackage("bad name", "", "")));
		same("installPackage", error(() -> proxy.installPackage(pkg, "", "")),
				error(() -> runtime.installPackage(pkg, "", "")));

		// the log window, with log updates
		proxy.setLogUpdates(true);
		// before comes from the proxy and after from the local runtime, with the marker logged in
		// between; before 1200 and after 1250 would read 50 from position 1200.
		int before = proxy.getLogDataLength();
		say("log marker");
		int after = runtime.getLogDataLength();
		// The trailing space that awaitAtLeast adds to "logUpdate" keeps logUpdateStart lines from
		// matching here.
		say("logUpdate event reached " + remote.awaitAtLeast("logUpdate", after));
		String data = proxy.getLogData(before, after - before);
		same("logData has marker " + data.contains("observer log marker"), data, runtime.getLogData(before, after - before));
		proxy.setLogStart(before);
		say("logStart " + proxy.getLogStart() + " = " + before + ", event " + remote.awaitAtLeast("logUpdateStart", before));

		// refresh reports the status again
		remote.clear();
		// remote was just cleared, so the contextRunning line awaited next can only come from this
		// refresh.
		observer.refresh();
		say("refresh events " + remote.await("contextRunning c1"));

		say("stopRuntime");
		proxy.stopRuntime();
	}

	private void checkRemove(RuntimeProxy proxy) throws Exception {
		// take(removed) == proxy tests by reference that the removal callback hands back the proxy
		// object that was added.
		runtime.stopContext("pub");
		say("monitorRemoved same proxy " + (take(removed) == proxy));
		say("after removal " + error(() -> proxy.getAboutInfo()));
		runtime.startContext("pub");
		// Restarting pub produces a new added callback; again != proxy records whether it is a new
		// proxy object.
		RuntimeProxy again = take(added);
		say("added again " + (again != proxy) + " " + again.getRuntimeVersion());
		runtime.stopContext("observerContext");
		// Waits for the local stop event before calling the old proxy again and counting the
		// removals still queued.
		local.await("contextStopped observerContext");
		say("after service stop " + error(() -> again.getAboutInfo()) + ", removed " + removed.size());
	}

	private void checkDebug() throws Exception {
		// Each clear makes the following await match only events from the stop or start that comes
		// right after it.
		remote.clear();
		runtime.stopContext("extra");
		remote.await("contextStopped extra");
		remote.clear();
		runtime.startContext("extra");
		remote.await("contextRunning extra");
		// The run ends once the removal of pub reaches the removed queue.
		runtime.stopContext("pub");
		take(removed);
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Returns "no error" when the call succeeds; only RuntimeErrorException is turned into text,
	 * and other exceptions go on to the caller.
	 */
	private static String error(Call call) throws Exception {
		try {
			call.run();
			return "no error";
		} catch (RuntimeErrorException e) {
			return e.getClass().getSimpleName() + " " + e.getCode() + " " + e.getMessage();
		}
	}

	/**
	 * Records the RuntimeEvents calls it gets as "method arg ..." lines.
	 */
	private static class Recorder implements InvocationHandler {

		private List<String> lines = new ArrayList<String>();
		/**
		 * The dynamic proxy lets every RuntimeEvents method, whatever its signature, land in
		 * invoke and be recorded.
		 */
		final RuntimeEvents events = (RuntimeEvents) Proxy.newProxyInstance(
				RuntimeEvents.class.getClassLoader(), new Class<?>[] { RuntimeEvents.class }, this);

		public Object invoke(Object proxy, Method method, Object[] args) {
			// The Object methods equals, hashCode and toString also reach invoke; they are
			// answered by identity or with a fixed name and are never recorded.
			if (method.getDeclaringClass() == Object.class) {
				if (method.getName().equals("equals"))
					return proxy == args[0];
				return (method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "Recorder");
			}
			String line = method.getName();
			// Arguments follow the method name, each after a space, and runtime objects are
			// written as "runtime". For example, contextStopped with the one argument c1 becomes
			// "contextStopped c1".
			for (Object arg : (args == null ? new Object[0] : args))
				line += " " + (arg instanceof RuntimeActions || arg instanceof RuntimeProxy ? "runtime" : arg);
			// The line is added and notifyAll is called under the lock that awaitLine waits on, so
			// a waiter wakes as soon as a line arrives.
			synchronized (this) {
				lines.add(line);
				notifyAll();
			}
			return null;
		}

		synchronized void clear() {
			lines.clear();
		}

		synchronized String await(String start) throws InterruptedException {
			return awaitLine(start, -1);
		}

		/** Waits for an event "name n" with n >= min; returns n. */
		synchronized int awaitAtLeast(String name, int min) throws InterruptedException {
			String line = awaitLine(name + " ", min);
			// Parses what follows "name " as an int; "logUpdate 1250" with name logUpdate gives
			// 1250.
			return Integer.parseInt(line.substring(name.length() + 1));
		}

		private synchronized String awaitLine(String start, int min) throws InterruptedException {
			// Deadline of 20 seconds; wait(100) gives up the lock so invoke can add lines, and the
			// list is scanned again after each wake or timeout.
			long end = System.currentTimeMillis() + 20000;
			String line;
			while ((line = find(start, min)) == null && System.currentTimeMillis() < end)
				wait(100);
			if (line == null)
				throw new AssertionError("no event " + start + " in " + Arrays.toString(lines.toArray()));
			return line;
		}

		/**
		 * Scans from the oldest line. When min < 0, any line starting with start matches.
		 * Otherwise the rest of the line after start must parse as an int of at least min, and a
		 * rest that is not a number throws NumberFormatException.
		 */
		private String find(String start, int min) {
			for (String line : lines) {
				if (line.startsWith(start) &&
						(min < 0 || Integer.parseInt(line.substring(start.length())) >= min))
					return line;
			}
			return null;
		}
	}
}
