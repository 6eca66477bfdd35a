package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetModuleStatus: completes the invocation through
 * endGetModuleStatus and keeps its ModuleStatus output for the waiting caller.
 */
class SyncGetModuleStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Null until completeRequest stores the result. If endGetModuleStatus throws, no value is
	 * stored and getModuleStatus returns null.
	 */
	private String iModuleStatus;

	public SyncGetModuleStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getModuleStatus()
	{
		return iModuleStatus;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iModuleStatus = iService.endGetModuleStatus(asyncHandle);
	}
}
