package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncStopRuntime: completes the invocation through
 * endStopRuntime, which reports any error.
 */
class SyncStopRuntimeMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;

	public SyncStopRuntimeMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * There is no output to keep. Any exception from endStopRuntime propagates out of
	 * completeRequest as thrown.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endStopRuntime(asyncHandle);
	}
}
