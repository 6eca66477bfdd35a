package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncRelaunchRuntime: completes the invocation through
 * endRelaunchRuntime, which reports any error.
 */
class SyncRelaunchRuntimeMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;

	public SyncRelaunchRuntimeMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * There is no output to keep. Any exception from endRelaunchRuntime passes straight out of
	 * completeRequest.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endRelaunchRuntime(asyncHandle);
	}
}
