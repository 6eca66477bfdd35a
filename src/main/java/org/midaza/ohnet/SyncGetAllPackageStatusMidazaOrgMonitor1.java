package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetAllPackageStatus: completes the invocation through
 * endGetAllPackageStatus and keeps its AllPackageStatus output for the waiting caller.
 */
class SyncGetAllPackageStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iAllPackageStatus;

	public SyncGetAllPackageStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getAllPackageStatus()
	{
		return iAllPackageStatus;
	}

	/**
	 * Called with the handle of the finished invocation; only a normal return from
	 * endGetAllPackageStatus updates the stored status.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iAllPackageStatus = iService.endGetAllPackageStatus(asyncHandle);
	}
}
