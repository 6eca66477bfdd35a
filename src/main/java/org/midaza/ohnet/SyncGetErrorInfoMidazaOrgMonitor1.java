package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetErrorInfo: completes the invocation through
 * endGetErrorInfo and keeps its ErrorInfo output for the waiting caller.
 */
class SyncGetErrorInfoMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iErrorInfo;

	public SyncGetErrorInfoMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * Returns the action's ErrorInfo output, which is null until endGetErrorInfo has returned
	 * normally.
	 */
	String getErrorInfo()
	{
		return iErrorInfo;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iErrorInfo = iService.endGetErrorInfo(asyncHandle);
	}
}
