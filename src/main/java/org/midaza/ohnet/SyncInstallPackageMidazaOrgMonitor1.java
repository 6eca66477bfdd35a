package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncInstallPackage: completes the invocation through
 * endInstallPackage, which reports any error.
 */
class SyncInstallPackageMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;

	public SyncInstallPackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * There is no output to keep. Any exception from endInstallPackage leaves completeRequest
	 * unchanged, unwrapped.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endInstallPackage(asyncHandle);
	}
}
