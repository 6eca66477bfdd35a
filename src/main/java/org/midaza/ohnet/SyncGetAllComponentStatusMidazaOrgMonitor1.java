package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetAllComponentStatus: completes the invocation through
 * endGetAllComponentStatus and keeps its AllComponentStatus output for the waiting caller.
 */
class SyncGetAllComponentStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iAllComponentStatus;

	public SyncGetAllComponentStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * Holds null until completeRequest runs, so read it only once the sync call has finished. A
	 * throwing end call leaves it null.
	 */
	String getAllComponentStatus()
	{
		return iAllComponentStatus;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iAllComponentStatus = iService.endGetAllComponentStatus(asyncHandle);
	}
}
