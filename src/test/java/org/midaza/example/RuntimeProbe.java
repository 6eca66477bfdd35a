/*
 * Runs as a test component that, once the runtime reports startup complete, picks one scripted job
 * from its job property and works it through RuntimeActions on a separate thread, logging each
 * answer for a test to match. The class also serves as an event listener: a second instance,
 * tagged "listener", is registered in control() and records each event text in a shared list that
 * await() blocks on. Each context or component event is logged with the state the status calls
 * give at that moment.
 */
package org.midaza.example;

import java.util.ArrayList;
import java.util.List;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;

/**
 * A component for the tests that drives the runtime through the runtime service: after startup it
 * does the job its job= property names (control, props or actions) and logs each result as a
 * "probe ..." line. It logs the events it gets as "<tag> event <event> <name> [context] <state>",
 * the state being what the runtime's status calls show at that moment.
 */
public class RuntimeProbe implements Component, RuntimeEvents {

	private final String tag;
	private Log log;
	private Context context;
	private RuntimeActions runtime;
	/**
	 * Event texts not yet consumed. It is guarded by synchronizing on the list itself: event()
	 * fills it and notifies, await() waits on it and clears it.
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Written on the runtime's event thread by logUpdate and read by control() on the job thread,
	 * hence volatile; -1 until the first update arrives.
	 */
	private volatile int logLength = -1;
	private volatile int logStart = -1;

	public RuntimeProbe() {
		tag = "probe";
	}

	/**
	 * Builds the listener instance, which shares the caller's log and runtime and has no context,
	 * since init is never called on it.
	 */
	private RuntimeProbe(String tag, Log log, RuntimeActions runtime) {
		this.tag = tag;
		this.log = log;
		this.runtime = runtime;
	}

	public void init(Log log, Context context) {
		this.log = log;
		this.context = context;
		runtime = context.getService("org.midaza.lib.RuntimeService", RuntimeActions.class);
	}

	public void start() {
		log.info("probe starting " + runtime.getComponentStatus(context.getComponentName(this)) + " in "
				+ runtime.getContextStatus(context.getName()));
	}

	public void stop() {
		log.info("probe stopping " + runtime.getComponentStatus(context.getComponentName(this)));
	}

	private void job() {
		try {
			// A missing job property matches none of the three names, because equals is called on
			// the literal, so nothing runs.
			String job = context.getProperty("job", this);
			if ("control".equals(job))
				control();
			else if ("props".equals(job))
				props();
			else if ("actions".equals(job))
				actions();
		}
		catch (Exception e) {
			// Any failure in a job, including a RuntimeActionException, is reported here instead
			// of escaping the async task.
			log.reportErrorEx("probe job failed", e);
		}
	}

	private void control() throws Exception {
		log.info("probe contexts " + runtime.getAllContextStatus());
		log.info("probe components " + runtime.getAllComponentStatus());
		log.info("probe context c2 " + runtime.getContextStatus("c2"));
		log.info("probe component bad " + runtime.getComponentStatus("bad"));
		log.info("probe list c2 " + runtime.getContextComponentStatusList("c2"));
		log.info("probe context of p2 " + runtime.getComponentContextStatus("p2"));
		log.info("probe error info " + runtime.getErrorInfo());
		RuntimeProbe listener = new RuntimeProbe("listener", log, runtime);
		// The same listener is added twice and both return values are logged, showing how a
		// duplicate registration is answered.
		log.info("probe add " + runtime.addEventListener(listener) + " " + runtime.addEventListener(listener));
		// the listener was added last, so it is told last: the events are all logged then
		runtime.stopContext("c2");
		// Blocks until the listener has logged this exact text or ten seconds pass; earlier texts
		// such as contextStopping are dropped along with it.
		listener.await("contextStopped c2 Stopped");
		runtime.startContext("c2");
		listener.await("contextRunning c2 Running");
		// The log size before the marker line; the window from here to grown should hold just the
		// marker.
		int length = runtime.getLogDataLength();
		log.info("probe window marker");
		int grown = runtime.getLogDataLength();
		log.info("probe window <" + runtime.getLogData(length, grown - length) + ">");
		// After the start is moved to the end, getLogStart should return grown and the listener's
		// logStart should show the same value from its event.
		runtime.setLogStart(grown);
		log.info("probe log start " + runtime.getLogStart() + " of " + grown + ", listener saw "
				+ listener.logStart + "/" + (listener.logLength == runtime.getLogDataLength())
				+ ", before start <" + runtime.getLogData(0, grown) + ">");
		log.info("probe remove " + runtime.removeEventListener(listener) + " "
				+ runtime.removeEventListener(listener));
		// Runs startContext once and then stopContext on a context that does not exist; each
		// RuntimeActionException is logged with its code and message.
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0)
					runtime.startContext("nosuch");
				else
					runtime.stopContext("nosuch");
			}
			catch (RuntimeActionException e) {
				log.info("probe unknown " + e.getCode() + " " + e.getMessage());
			}
		}
		// Reports an error for this component so the next line can show its status and the error
		// info afterwards.
		context.reportComponentError(this, new IllegalStateException("probe trouble"));
		log.info("probe after error " + runtime.getComponentStatus("probe") + " / " + runtime.getErrorInfo());
		runtime.stopRuntime();
	}

	private void props() {
		String me = context.getComponentName(this);
		log.info("probe get " + runtime.getProperty(me, "own") + "," + runtime.getProperty("", "own") + ","
				+ runtime.getProperty("nosuch", "own") + ".");
		// Operands run left to right, so this component's value is set before the calls with a
		// null name and an unknown name.
		log.info("probe set " + runtime.setProperty(me, "own", "theirs") + "," + runtime.setProperty(null, "k", "v")
				+ "," + runtime.setProperty("nosuch", "k", "w") + "," + runtime.saveProperty("nosuch", "k", "w"));
		log.info("probe scopes " + runtime.getProperty(me, "own") + "," + runtime.getProperty(null, "own") + ","
				+ runtime.getProperty(me, "k"));
		log.info("probe save " + runtime.saveProperty(me, "saved", "yes") + ".");
		log.debug("probe debug hidden");
		log.info("probe level " + runtime.setProperty("", "logLevel", "loud") + ", still "
				+ runtime.getProperty("", "logLevel"));
		runtime.setProperty("", "logLevel", "debug");
		log.debug("probe debug shown");
		log.info("probe log settings " + runtime.setProperty("", "logFile", "logs/other.log")
				+ runtime.setProperty("", "logPrefix", "PX ") + ".");
		log.info("probe thread dump " + log.writeThreadDump());
		log.info("probe heap dump " + log.writeHeapDump());
		runtime.stopRuntime();
	}

	private void actions() throws Exception {
		final Thread caller = Thread.currentThread();
		final StringBuffer order = new StringBuffer();
		final Thread threads[] = new Thread[3];
		for (int i = 0; i < 3; i++) {
			final int n = i;
			// Action 0 sleeps 100 ms, so order reads 012 only if each action finishes before the
			// next one starts.
			runtime.runAction(() -> {
				if (n == 0)
					sleep(100);
				order.append(n);
				threads[n] = Thread.currentThread();
			});
		}
		// Queued after the three, this checks that the first and last ran on its own thread rather
		// than the caller's, then that runAsync uses yet another thread.
		runtime.runAction(() -> {
			final Thread actionThread = Thread.currentThread();
			log.info("probe actions " + order + " on one thread "
					+ (threads[0] == actionThread && threads[2] == actionThread && actionThread != caller));
			runtime.runAsync(() -> log.info("probe async on own thread "
					+ (Thread.currentThread() != actionThread && Thread.currentThread() != caller)));
		});
		final long started = System.currentTimeMillis();
		// Runs after 400 ms, logs the real delay and relaunches; the next startupComplete sees
		// .relaunch and does not start a job again.
		runtime.runAction(() -> {
			log.info("probe delayed " + (System.currentTimeMillis() - started) + " ms");
			runtime.relaunchRuntime();
		}, 400);
		log.info("probe shutdown " + runtime.isShutdown());
		log.info("probe about " + runtime.getAboutInfo());
		log.info("probe version " + runtime.getRuntimeVersion() + " host " + runtime.getHostAndPort()
				+ " launch error " + runtime.getLaunchError());
	}

	/** Waits for an event text to be logged, then forgets the events so far. */
	private void await(String text) throws InterruptedException {
		// Ten-second deadline; wait(100) wakes at least every 100 ms to check it even when nothing
		// calls notify.
		long end = System.currentTimeMillis() + 10000;
		synchronized (events) {
			while (!events.contains(text) && System.currentTimeMillis() < end)
				events.wait(100);
			// Cleared even on timeout, so the next await sees only newer events; a timeout is not
			// reported, and the missing line shows in the log instead.
			events.clear();
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag, which catching InterruptedException clears.
			Thread.currentThread().interrupt();
		}
	}

	private void event(String text) {
		log.info(tag + " event " + text);
		synchronized (events) {
			events.add(text);
			events.notifyAll();
		}
	}

	/** The last field of a status string: the state. */
	private static String state(String status) {
		// For "c2,Running" the last comma is at index 2, giving "Running"; with no comma,
		// lastIndexOf gives -1 and the whole string is returned.
		return status.substring(status.lastIndexOf(',') + 1);
	}

	// RuntimeEvents
	// -------------

	public void listenerAdded(RuntimeActions actions) {
		event("listenerAdded actions");
	}

	public void listenerAdded(RuntimeProxy proxy) {
		event("listenerAdded proxy");
	}

	public void listenerRemoved() {
		event("listenerRemoved");
	}

	public void startupComplete() {
		event("startupComplete");
		// Otherwise the job goes to runAsync, so this callback returns at once.
		if ("true".equals(context.getProperty(".relaunch", this)))
			log.info("probe relaunched");
		else
			runtime.runAsync(this::job);
	}

	public void runtimeExit() {
		event("runtimeExit");
	}

	public void logUpdate(int size) {
		// Only records the size and adds no event text, so await never matches log updates.
		logLength = size;
	}

	public void logUpdateStart(int size) {
		logStart = size;
	}

	public void contextStarting(String context) {
		// The status is read when the event arrives, giving texts such as "contextStopped c2
		// Stopped", which control() waits for.
		event("contextStarting " + context + " " + state(runtime.getContextStatus(context)));
	}

	public void contextRunning(String context) {
		event("contextRunning " + context + " " + state(runtime.getContextStatus(context)));
	}

	public void contextStopping(String context) {
		event("contextStopping " + context + " " + state(runtime.getContextStatus(context)));
	}

	public void contextStopped(String context) {
		event("contextStopped " + context + " " + state(runtime.getContextStatus(context)));
	}

	public void contextFailed(String context) {
		event("contextFailed " + context + " " + state(runtime.getContextStatus(context)));
	}

	// the runtime passes the component, its type and its context (DESIGN.md)
	public void componentStarting(String component, String type, String context) {
		componentEvent("componentStarting", component, context);
	}

	public void componentRunning(String component, String type, String context) {
		componentEvent("componentRunning", component, context);
	}

	public void componentStopping(String component, String type, String context) {
		componentEvent("componentStopping", component, context);
	}

	public void componentStopped(String component, String type, String context) {
		componentEvent("componentStopped", component, context);
	}

	public void componentFailed(String component, String type, String context) {
		componentEvent("componentFailed", component, context);
	}

	public void componentError(String component, String type, String context) {
		componentEvent("componentError", component, context);
	}

	public void componentRemoved(String component, String type, String context) {
		componentEvent("componentRemoved", component, context);
	}

	private void componentEvent(String event, String component, String context) {
		// The type argument is dropped; the text holds the component, its context and the last
		// field of its status.
		event(event + " " + component + " " + context + " " + state(runtime.getComponentStatus(component)));
	}
}
