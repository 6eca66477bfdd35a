package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetPackageStatus: completes the invocation through
 * endGetPackageStatus and keeps its PackageStatus output for the waiting caller.
 */
class SyncGetPackageStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Null until completeRequest stores the result. When endGetPackageStatus throws, nothing is
	 * stored and getPackageStatus returns null.
	 */
	private String iPackageStatus;

	public SyncGetPackageStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getPackageStatus()
	{
		return iPackageStatus;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iPackageStatus = iService.endGetPackageStatus(asyncHandle);
	}
}
