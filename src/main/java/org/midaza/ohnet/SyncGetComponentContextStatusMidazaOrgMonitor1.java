package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetComponentContextStatus: completes the invocation through
 * endGetComponentContextStatus and keeps its ContextStatus output for the waiting caller.
 */
class SyncGetComponentContextStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iContextStatus;

	public SyncGetComponentContextStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * The output is named ContextStatus though the action is GetComponentContextStatus; the getter
	 * yields null until completeRequest assigns it.
	 */
	String getContextStatus()
	{
		return iContextStatus;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iContextStatus = iService.endGetComponentContextStatus(asyncHandle);
	}
}
