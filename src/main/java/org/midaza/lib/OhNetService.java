package org.midaza.lib;

import java.util.LinkedList;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.Service;
import org.openhome.net.controlpoint.CpUpnpDeviceListFactory;
import org.openhome.net.controlpoint.ICpDeviceList;
import org.openhome.net.controlpoint.ICpUpnpDeviceListFactory;

/**
 * Gives the runtime's users of the ohNet control point (ObserverService) their device list
 * factories and one action thread. Callbacks from the control point only queue work here, so
 * the work runs in order and never on the control point's own threads.
 */
public class OhNetService implements Component, Service {

	/**
	 * How long stop waits for an action that is still running before it gives up on the thread.
	 */
	private static final long STOP_WAIT_MILLIS = 5000;

	/**
	 * Set by init. start, stop and the action thread all log through it, so init must run before
	 * start.
	 */
	private Log log;
	private Context context;
	/**
	 * Null before start and after stop. It is read and written only while holding this object's
	 * lock. queueAction copies it under the lock and then uses the copy outside the lock.
	 */
	private ActionThread actionThread;
	/**
	 * Made on the first getService call and kept across stop and start.
	 */
	private Actions actions;

	public OhNetService() { }

	@Override
	public void init(Log log, Context context) {
		this.log = log;
		this.context = context;
	}

	/**
	 * Starts the action thread. Actions queued before this are not kept (there is no thread to
	 * run them), see runAction.
	 */
	@Override
	public synchronized void start() {
		log.debug("starting OhNetService");
		// A second start while already running keeps the one thread. After stop, a fresh thread
		// starts with an empty queue.
		if (actionThread == null) {
			actionThread = new ActionThread();
			actionThread.start();
		}
	}

	/**
	 * Ends the action thread. An action still running is let finish (for a while); actions still
	 * queued are dropped, and later ones are refused.
	 */
	@Override
	public void stop() {
		ActionThread thread;
		synchronized (this) {
			log.debug("stopping OhNetService");
			// Once the field is cleared under the lock, later queueAction calls drop their actions
			// at once.
			thread = actionThread;
			actionThread = null;
		}
		if (thread == null)
			return;
		// finish wakes the thread from its wait, so the join below can return before the timeout.
		thread.finish();
		// An action may stop the runtime, and so this service, from the action thread itself; it
		// cannot wait for its own end.
		if (Thread.currentThread() == thread)
			return;
		// The join runs outside the lock. A running action may queue another through runAction,
		// which takes this lock, and it would otherwise block until the timeout.
		try {
			thread.join(STOP_WAIT_MILLIS);
		} catch (InterruptedException e) {
			// Keeps the caller's interrupt status. The alive check below still reports a thread
			// that has not ended.
			Thread.currentThread().interrupt();
		}
		if (thread.isAlive())
			log.warning("OhNetService: action thread did not end within " + STOP_WAIT_MILLIS + " ms");
	}

	@Override
	public synchronized Object getService() {
		// One instance serves every user; it holds no state of its own.
		if (actions == null)
			actions = new Actions();
		return actions;
	}

	@Override
	public String getComponentName() {
		return "ohnet";
	}

	@Override
	public String getContextName() {
		return "ohnetContext";
	}

	private void queueAction(Runnable action) {
		ActionThread thread;
		synchronized (this) {
			thread = actionThread;
		}
		// add refuses the action if stop finished this thread after the copy was taken.
		if (thread == null || !thread.add(action))
			log.debug("OhNetService: not running, action dropped: " + action);
	}

	/**
	 * The OhNetActions handed out by getService.
	 */
	private class Actions implements OhNetActions {

		@Override
		public ICpUpnpDeviceListFactory createDeviceListFactory() {
			return new CpUpnpDeviceListFactory();
		}

		@Override
		public void disposeDeviceListFactory(ICpUpnpDeviceListFactory factory) {
			factory.dispose();
		}

		@Override
		public void destroyDeviceList(ICpDeviceList list) {
			list.destroy();
		}

		@Override
		public void runAction(Runnable action) {
			queueAction(action);
		}
	}

	/**
	 * Runs the queued actions one at a time, first queued first run. An action that throws is
	 * reported and the next one runs.
	 */
	private class ActionThread extends Thread {

		/**
		 * Guarded by this thread object's lock, as is finished.
		 */
		private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
		private boolean finished;

		public ActionThread() {
			super("OhNetActions");
			// Never keeps the JVM alive on its own.
			setDaemon(true);
		}

		/**
		 * @return false if the thread is finished and the action was not queued.
		 */
		public synchronized boolean add(Runnable action) {
			if (finished)
				return false;
			queue.addLast(action);
			// Wakes next, which waits while the queue is empty.
			notifyAll();
			return true;
		}

		public synchronized void finish() {
			finished = true;
			if (!queue.isEmpty())
				log.debug("OhNetService: dropping " + queue.size() + " queued actions");
			// Actions dropped here never run, even though they were queued before stop.
			queue.clear();
			notifyAll();
		}

		private synchronized Runnable next() {
			// A loop rather than a single check, since wait can return with nothing queued.
			while (!finished && queue.isEmpty()) {
				try {
					wait();
				} catch (InterruptedException e) {
					// Only finish ends the thread.
				}
			}
			// Once finished, returns null whatever was queued, and null ends run.
			return finished ? null : queue.removeFirst();
		}

		@Override
		public void run() {
			log.debug("OhNetService: action thread started");
			for (;;) {
				Runnable action = next();
				if (action == null)
					break;
				try {
					// Runs outside the lock, so add and finish are not held up by a long action.
					action.run();
				} catch (LogErrorException e) {
					// Already written by the log.
					log.debug("OhNetService: action ended with logged error: " + e.getMessage());
				} catch (LogFatalException e) {
					log.debug("OhNetService: action ended with logged fatal error: " + e.getMessage());
					reportFatal(e);
				} catch (Throwable e) {
					// Catching Throwable also catches Errors, so no action's failure ends the
					// thread; only finish does.
					log.reportErrorEx("OhNetService: action " + action + " failed", e);
				}
			}
			log.debug("OhNetService: action thread ended");
		}

		/**
		 * Hands a fatal error to the context, as ObserverService does for its own; whatever that
		 * throws back is reported, so the thread goes on.
		 */
		private void reportFatal(LogFatalException e) {
			try {
				context.componentFatal(OhNetService.this, e);
			} catch (RuntimeException ex) {
				log.reportErrorEx("OhNetService: reporting a fatal error failed", ex);
			}
		}
	}
}
