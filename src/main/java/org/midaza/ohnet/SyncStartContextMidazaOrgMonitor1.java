package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncStartContext: completes the invocation through
 * endStartContext, which reports any error.
 */
class SyncStartContextMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;

	public SyncStartContextMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * There is no output to keep. Any exception from endStartContext propagates out of
	 * completeRequest unchanged.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endStartContext(asyncHandle);
	}
}
