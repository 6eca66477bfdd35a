package org.midaza.ohnet;

/**
 * Interface for setting properties on a UPnP service.
 */
interface IDvProviderMidazaOrgMonitor1
{
    /**
    * Set the value of the AllContextStatus property
    */
    public boolean setPropertyAllContextStatus(String aValue);

    /**
    * Get a copy of the value of the AllContextStatus property
    */
    public String getPropertyAllContextStatus();

    /**
    * Set the value of the AllComponentStatus property
    */
    public boolean setPropertyAllComponentStatus(String aValue);

    /**
    * Get a copy of the value of the AllComponentStatus property
    */
    public String getPropertyAllComponentStatus();

    /**
    * Set the value of the LogDataLength property
    */
    public boolean setPropertyLogDataLength(long aValue);

    /**
    * Get a copy of the value of the LogDataLength property
    */
    public long getPropertyLogDataLength();
}
