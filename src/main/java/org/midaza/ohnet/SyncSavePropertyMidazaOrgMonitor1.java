package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncSaveProperty: completes the invocation through
 * endSaveProperty and keeps its Result output for the waiting caller.
 */
class SyncSavePropertyMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Null until completeRequest assigns it. If endSaveProperty throws, no result is stored and
	 * getResult returns null.
	 */
	private String iResult;

	public SyncSavePropertyMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getResult()
	{
		return iResult;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iResult = iService.endSaveProperty(asyncHandle);
	}
}
