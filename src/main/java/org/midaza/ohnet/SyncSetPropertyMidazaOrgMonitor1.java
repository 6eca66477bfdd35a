package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncSetProperty: completes the invocation through
 * endSetProperty and keeps its Result output for the waiting caller.
 */
class SyncSetPropertyMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Stays null until completeRequest assigns it. When endSetProperty throws, the field keeps
	 * null for getResult.
	 */
	private String iResult;

	public SyncSetPropertyMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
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
		iResult = iService.endSetProperty(asyncHandle);
	}
}
