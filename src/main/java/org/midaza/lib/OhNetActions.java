package org.midaza.lib;

import org.openhome.net.controlpoint.ICpDeviceList;
import org.openhome.net.controlpoint.ICpUpnpDeviceListFactory;

/**
 * What OhNetService offers its users: the control point's device list factory, disposal of the
 * factory and of the lists made from it, and one ordered queue on which actions run.
 */
public interface OhNetActions {

	/**
	 * Makes a new device list factory. The caller disposes it with disposeDeviceListFactory when
	 * its lists are made; the lists stay valid after that.
	 */
	public ICpUpnpDeviceListFactory createDeviceListFactory();

	/**
	 * Ends a factory from createDeviceListFactory once its lists are made. The lists stay valid,
	 * and each is ended later with destroyDeviceList.
	 */
	public void disposeDeviceListFactory(ICpUpnpDeviceListFactory factory);

	/**
	 * Destroys a list made by a factory from createDeviceListFactory; it reports no more devices.
	 */
	public void destroyDeviceList(ICpDeviceList list);

	/**
	 * Queues the action to run on the service's single action thread. Actions run one at a time,
	 * in the order they were queued, so an action queued after another runs after it.
	 */
	public void runAction(Runnable action);
}
