package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetRuntimeVersion: completes the invocation through
 * endGetRuntimeVersion and keeps its RuntimeVersion output for the waiting caller.
 */
class SyncGetRuntimeVersionMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Stays null until completeRequest assigns it. If endGetRuntimeVersion throws, the assignment
	 * is skipped and getRuntimeVersion keeps returning null.
	 */
	private String iRuntimeVersion;

	public SyncGetRuntimeVersionMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getRuntimeVersion()
	{
		return iRuntimeVersion;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iRuntimeVersion = iService.endGetRuntimeVersion(asyncHandle);
	}
}
