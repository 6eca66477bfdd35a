package org.midaza.lib;

/**
 * What ObserverService hands to each of its users: a subscription to the remote runtimes it finds
 * on the network.
 */
public interface Observer {

	/**
	 * Adds a subscriber. It is then told of every remote runtime already known (monitorAdded), and
	 * later of each one added or removed.
	 * @return false if the callback was already subscribed, true otherwise.
	 */
	public boolean subscribe(ObserverCallback callback);

	/**
	 * @return false if the callback was not subscribed, true if it was removed.
	 */
	public boolean unsubscribe(ObserverCallback callback);

	/**
	 * Asks every known remote runtime for its status again and refreshes the device lists.
	 */
	public void refresh();
}
