package org.midaza.ohnet;

import org.openhome.net.controlpoint.SyncProxyAction;

/**
 * Helper for CpProxyMidazaOrgMonitor1.syncGetAllPackageProperties: completes the invocation through
 * endGetAllPackageProperties and keeps its PackageProperties output for the waiting caller.
 */
class SyncGetAllPackagePropertiesMidazaOrgMonitor1 extends SyncProxyAction
{
	private CpProxyMidazaOrgMonitor1 iService;
	private String iPackageProperties;

	public SyncGetAllPackagePropertiesMidazaOrgMonitor1(CpProxyMidazaOrgMonitor1 service)
	{
		iService = service;
	}

	/**
	 * Named after the PackageProperties output rather than the action; returns null until
	 * endGetAllPackageProperties has returned a value.
	 */
	String getPackageProperties()
	{
		return iPackageProperties;
	}

	@Override
	protected void completeRequest(long asyncHandle)
	{
		iPackageProperties = iService.endGetAllPackageProperties(asyncHandle);
	}
}
