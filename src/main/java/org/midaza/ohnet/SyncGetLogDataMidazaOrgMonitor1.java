package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetLogData: completes the invocation through
 * endGetLogData and keeps its LogData output for the waiting caller.
 */
class SyncGetLogDataMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Null until completeRequest assigns it. When endGetLogData throws, the assignment never
	 * happens, so getLogData keeps returning null.
	 */
	private String iLogData;

	public SyncGetLogDataMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getLogData()
	{
		return iLogData;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iLogData = iService.endGetLogData(asyncHandle);
	}
}
