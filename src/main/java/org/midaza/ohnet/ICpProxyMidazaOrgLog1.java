package org.midaza.ohnet;

import org.openhome.net.controlpoint.ICpProxy;
import org.openhome.net.controlpoint.ICpProxyListener;
import org.openhome.net.controlpoint.IPropertyChangeListener;

/**
 * Control Point Proxy interface for version 1 of the midaza-org:Log:1 service
 */
interface ICpProxyMidazaOrgLog1 extends ICpProxy {
	/**
	 * Invoke the GetLogDataLength action.
	 * This action blocks until the action has been performed.
	 */
	public long syncGetLogDataLength();

	/**
	 * Invoke the GetLogDataLength action.
	 * This action returns immediately; the supplied listener will be called when the action
	 * has been successfully or unsuccessfully invoked or has timed out.
	 * See endGetLogDataLength.
	 */
	public void beginGetLogDataLength(ICpProxyListener aListener);

	/**
	 * Retrieve the results of an invocation of the GetLogDataLength action.
	 */
	public long endGetLogDataLength(long aAsyncHandle);

	/**
	 * Invoke the GetLogData action.
	 * This action blocks until the action has been performed.
	 * @param aStartPosition The start position in the log
	 * @param aRequestedLength The requested length of log data to return
	 */
	public String syncGetLogData(long aStartPosition, long aRequestedLength);

	/**
	 * Invoke the GetLogData action.
	 * This action returns immediately; the supplied listener will be called when the action
	 * has been successfully or unsuccessfully invoked or has timed out.
	 * See endGetLogData.
	 */
	public void beginGetLogData(long aStartPosition, long aRequestedLength, ICpProxyListener aListener);

	/**
	 * Retrieve the results of an invocation of the GetLogData action.
	 */
	public String endGetLogData(long aAsyncHandle);

	/**
	 * Invoke the GetLogStart action.
	 * This action blocks until the action has been performed.
	 */
	public long syncGetLogStart();

	/**
	 * Invoke the GetLogStart action.
	 * This action returns immediately; the supplied listener will be called when the action
	 * has been successfully or unsuccessfully invoked or has timed out.
	 * See endGetLogStart.
	 */
	public void beginGetLogStart(ICpProxyListener aListener);

	/**
	 * Retrieve the results of an invocation of the GetLogStart action.
	 */
	public long endGetLogStart(long aAsyncHandle);

	/**
	 * Invoke the SetLogStart action.
	 * This action blocks until the action has been performed.
	 * @param aStartPosition The start position in the log
	 */
	public void syncSetLogStart(long aStartPosition);

	/**
	 * Invoke the SetLogStart action.
	 * This action returns immediately; the supplied listener will be called when the action
	 * has been successfully or unsuccessfully invoked or has timed out.
	 * See endSetLogStart.
	 */
	public void beginSetLogStart(long aStartPosition, ICpProxyListener aListener);

	/**
	 * Retrieve the results of an invocation of the SetLogStart action.
	 */
	public void endSetLogStart(long aAsyncHandle);

	/**
	 * Set a delegate to be run when the LogDataLength state variable changes.
	 * @param aLogDataLengthChanged a delegate to be run when the LogDataLength state variable changes.
	 */
	public void setPropertyLogDataLengthChanged(IPropertyChangeListener aLogDataLengthChanged);
	/**
	 * This returns the latest LogDataLength value held by the proxy, read under the property read
	 * lock, without invoking an action on the device. The unsigned value is returned as long so it
	 * is never negative. To ask the device directly, use syncGetLogDataLength.
	 */
	public long getPropertyLogDataLength();
	/**
	 * Set a delegate to be run when the LogStart state variable changes.
	 * @param aLogStartChanged a delegate to be run when the LogStart state variable changes.
	 */
	public void setPropertyLogStartChanged(IPropertyChangeListener aLogStartChanged);
	/**
	 * This returns the latest LogStart value held by the proxy, with no network call. It is
	 * returned as long so an unsigned value is never negative. To query the device itself, use
	 * syncGetLogStart.
	 */
	public long getPropertyLogStart();
}
