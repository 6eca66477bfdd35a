package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncRemovePackage: completes the invocation through
 * endRemovePackage, which reports any error.
 */
class SyncRemovePackageMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;

	public SyncRemovePackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * There is no output to keep. An exception from endRemovePackage propagates out of
	 * completeRequest as thrown.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endRemovePackage(asyncHandle);
	}
}
