package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncUndoPackage: completes the invocation through
 * endUndoPackage, which reports any error.
 */
class SyncUndoPackageMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;

	public SyncUndoPackageMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * There is no output to keep. An exception from endUndoPackage passes straight out of
	 * completeRequest.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endUndoPackage(asyncHandle);
	}
}
