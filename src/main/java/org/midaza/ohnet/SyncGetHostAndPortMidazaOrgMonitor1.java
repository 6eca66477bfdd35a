package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetHostAndPort: completes the invocation through
 * endGetHostAndPort and keeps its HostAndPort output for the waiting caller.
 */
class SyncGetHostAndPortMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iHostAndPort;

	public SyncGetHostAndPortMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * Host and port arrive together as one string; null until completeRequest has stored what
	 * endGetHostAndPort returned.
	 */
	String getHostAndPort()
	{
		return iHostAndPort;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iHostAndPort = iService.endGetHostAndPort(asyncHandle);
	}
}
