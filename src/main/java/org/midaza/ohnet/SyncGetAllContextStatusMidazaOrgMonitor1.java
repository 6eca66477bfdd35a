package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetAllContextStatus: completes the invocation through
 * endGetAllContextStatus and keeps its AllContextStatus output for the waiting caller.
 */
class SyncGetAllContextStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iAllContextStatus;

	public SyncGetAllContextStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getAllContextStatus()
	{
		return iAllContextStatus;
	}

	/**
	 * The field is assigned only here; if endGetAllContextStatus throws, it keeps its null default
	 * for the getter.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iAllContextStatus = iService.endGetAllContextStatus(asyncHandle);
	}
}
