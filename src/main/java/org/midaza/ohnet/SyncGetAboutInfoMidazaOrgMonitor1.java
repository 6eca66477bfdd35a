package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetAboutInfo: completes the invocation through
 * endGetAboutInfo and keeps its AboutInfo output for the waiting caller.
 */
class SyncGetAboutInfoMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iAboutInfo;

	public SyncGetAboutInfoMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * Null until completeRequest stores a result, and stays null if endGetAboutInfo throws instead
	 * of returning.
	 */
	String getAboutInfo()
	{
		return iAboutInfo;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iAboutInfo = iService.endGetAboutInfo(asyncHandle);
	}
}
