package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetAllModuleStatus: completes the invocation through
 * endGetAllModuleStatus and keeps its AllModuleStatus output for the waiting caller.
 */
class SyncGetAllModuleStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iAllModuleStatus;

	public SyncGetAllModuleStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * Reads the value completeRequest stored, or null if called before completion or after the end
	 * call threw.
	 */
	String getAllModuleStatus()
	{
		return iAllModuleStatus;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iAllModuleStatus = iService.endGetAllModuleStatus(asyncHandle);
	}
}
