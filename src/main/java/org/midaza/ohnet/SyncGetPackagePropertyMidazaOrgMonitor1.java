package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetPackageProperty: completes the invocation through
 * endGetPackageProperty and keeps its Value output for the waiting caller.
 */
class SyncGetPackagePropertyMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	/**
	 * Holds null until completeRequest assigns it. If endGetPackageProperty throws, the field
	 * keeps null and getValue returns it.
	 */
	private String iValue;

	public SyncGetPackagePropertyMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	String getValue()
	{
		return iValue;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iValue = iService.endGetPackageProperty(asyncHandle);
	}
}
