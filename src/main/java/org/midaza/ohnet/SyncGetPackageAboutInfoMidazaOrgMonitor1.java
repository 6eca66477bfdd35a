package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetPackageAboutInfo: completes the invocation through
 * endGetPackageAboutInfo and keeps its PackageAboutInfo output for the waiting caller.
 */
class SyncGetPackageAboutInfoMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Null until completeRequest assigns it. An exception from endGetPackageAboutInfo skips the
	 * assignment, so getPackageAboutInfo then still returns null.
	 */
	private String iPackageAboutInfo;

	public SyncGetPackageAboutInfoMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getPackageAboutInfo()
	{
		return iPackageAboutInfo;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iPackageAboutInfo = iService.endGetPackageAboutInfo(asyncHandle);
	}
}
