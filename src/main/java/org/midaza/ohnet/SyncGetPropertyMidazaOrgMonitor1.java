package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetProperty: completes the invocation through
 * endGetProperty and keeps its Value output for the waiting caller.
 */
class SyncGetPropertyMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Null until completeRequest assigns it. An exception from endGetProperty leaves it null for
	 * getValue.
	 */
	private String iValue;

	public SyncGetPropertyMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getValue()
	{
		return iValue;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iValue = iService.endGetProperty(asyncHandle);
	}
}
