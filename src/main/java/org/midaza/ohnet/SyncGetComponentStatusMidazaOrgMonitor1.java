package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetComponentStatus: completes the invocation through
 * endGetComponentStatus and keeps its ComponentStatus output for the waiting caller.
 */
class SyncGetComponentStatusMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iComponentStatus;

	public SyncGetComponentStatusMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getComponentStatus()
	{
		return iComponentStatus;
	}

	/**
	 * Sole writer of iComponentStatus. An exception from endGetComponentStatus leaves it null, so
	 * getComponentStatus shows no partial result.
	 */
	@Override
	protected void completeRequest(long asyncHandle)
	{
		iComponentStatus = iService.endGetComponentStatus(asyncHandle);
	}
}
