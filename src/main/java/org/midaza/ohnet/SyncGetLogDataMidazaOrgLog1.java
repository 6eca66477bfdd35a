package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgLog1.syncGetLogData: completes the invocation through
 * endGetLogData and keeps its LogData output for the waiting caller.
 */
class SyncGetLogDataMidazaOrgLog1 extends SyncProxyAction
{
	private CpProxyMidazaOrgLog1 iService;
	/**
	 * Stays null until completeRequest assigns it. If endGetLogData throws, nothing is stored and
	 * the getter still returns null.
	 */
	private String iLogData;

	public SyncGetLogDataMidazaOrgLog1(CpProxyMidazaOrgLog1 service)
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
