package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgLog1.syncGetLogStart: completes the invocation through
 * endGetLogStart and keeps its StartPosition output for the waiting caller.
 */
class SyncGetLogStartMidazaOrgLog1 extends SyncProxyAction
{
	private CpProxyMidazaOrgLog1 iService;
	/**
	 * Defaults to 0 until completeRequest runs, so a read before completion cannot be told apart
	 * from a real start of 0.
	 */
	private long iStartPosition;

	public SyncGetLogStartMidazaOrgLog1(CpProxyMidazaOrgLog1 service)
	{
		iService = service;
	}

	long getStartPosition()
	{
		return iStartPosition;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iStartPosition = iService.endGetLogStart(asyncHandle);
	}
}
