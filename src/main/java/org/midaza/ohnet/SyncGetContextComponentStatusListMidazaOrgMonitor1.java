package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetContextComponentStatusList: completes the invocation through
 * endGetContextComponentStatusList and keeps its ComponentStatusList output for the waiting caller.
 */
class SyncGetContextComponentStatusListMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iComponentStatusList;

	public SyncGetContextComponentStatusListMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * The getter takes the output's name, ComponentStatusList, not the action's; it returns null
	 * before completeRequest or when the end call throws.
	 */
	String getComponentStatusList()
	{
		return iComponentStatusList;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iComponentStatusList = iService.endGetContextComponentStatusList(asyncHandle);
	}
}
