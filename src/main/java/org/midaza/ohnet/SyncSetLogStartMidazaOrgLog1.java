package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgLog1.syncSetLogStart: completes the invocation through
 * endSetLogStart, which has no output but throws the invocation's error.
 */
class SyncSetLogStartMidazaOrgLog1 extends SyncProxyAction
{
	private CpProxyMidazaOrgLog1 iService;

	/**
	 * The proxy is fixed at construction. Every completeRequest on this helper ends an invocation
	 * of that one service.
	 */
	public SyncSetLogStartMidazaOrgLog1(CpProxyMidazaOrgLog1 service)
	{
		iService = service;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iService.endSetLogStart(asyncHandle);
	}
}
