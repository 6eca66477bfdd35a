package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgLog1.syncGetLogDataLength: completes the invocation through
 * endGetLogDataLength and keeps its DataLength output for the waiting caller.
 */
class SyncGetLogDataLengthMidazaOrgLog1 extends SyncProxyAction
{
	private CpProxyMidazaOrgLog1 iService;
	private long iDataLength;

	public SyncGetLogDataLengthMidazaOrgLog1(CpProxyMidazaOrgLog1 service)
	{
		iService = service;
	}

	/**
	 * Unlike the string helpers this is a long, so before completion or after a failed end call it
	 * reads 0, like a real zero length.
	 */
	long getDataLength()
	{
		return iDataLength;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iDataLength = iService.endGetLogDataLength(asyncHandle);
	}
}
