package org.midaza.ohnet;

/**
 * Interface for setting properties on a UPnP service.
 */
interface IDvProviderMidazaOrgLog1
{
    /**
    * Set the value of the LogDataLength property
    */
    public boolean setPropertyLogDataLength(long aValue);

    /**
    * Get a copy of the value of the LogDataLength property
    */
    public long getPropertyLogDataLength();

    /**
    * Set the value of the LogStart property
    */
    public boolean setPropertyLogStart(long aValue);

    /**
    * Get a copy of the value of the LogStart property
    */
    public long getPropertyLogStart();
}
