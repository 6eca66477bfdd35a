package org.midaza.lib;

import org.midaza.RuntimeProxy;

/**
 * Receives the remote runtimes an Observer finds. The same RuntimeProxy instance is passed to
 * monitorAdded and, later, to monitorRemoved.
 */
public interface ObserverCallback {

	public void monitorAdded(RuntimeProxy runtime);

	/**
	 * Receives the same instance passed earlier to monitorAdded, so it can be matched by
	 * reference.
	 */
	public void monitorRemoved(RuntimeProxy runtime);
}
