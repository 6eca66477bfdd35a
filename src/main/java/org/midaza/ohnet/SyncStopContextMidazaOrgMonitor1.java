package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncStopContext: completes the invocation through
 * endStopContext, which reports any error.
 */
class SyncStopContextMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;

	public SyncStopContextMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * There is no output to keep. An exception from endStopContext passes straight out of
	 * completeRequest.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endStopContext(asyncHandle);
	}
}
