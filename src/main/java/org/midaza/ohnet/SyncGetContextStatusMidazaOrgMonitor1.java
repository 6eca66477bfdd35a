package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetContextStatus: completes the invocation through
 * endGetContextStatus and keeps its ContextStatus output for the waiting caller.
 */
class SyncGetContextStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iContextStatus;

	public SyncGetContextStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getContextStatus()
	{
		return iContextStatus;
	}

	/**
	 * This class and SyncGetComponentContextStatus both keep a ContextStatus string but complete
	 * through different end methods; don't swap them.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iContextStatus = iService.endGetContextStatus(asyncHandle);
	}
}
