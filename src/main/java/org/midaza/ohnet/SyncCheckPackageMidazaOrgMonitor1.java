package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncCheckPackage: completes the invocation through
 * endCheckPackage, which reports any error.
 */
class SyncCheckPackageMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;

	public SyncCheckPackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endCheckPackage(asyncHandle);
	}
}
