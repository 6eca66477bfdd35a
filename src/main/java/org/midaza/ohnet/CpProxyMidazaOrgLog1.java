/*
 * Client-side proxy for a remote Log service. The constructor builds four action descriptions and
 * two observed properties; each action is then offered as a begin/end pair and a blocking sync
 * form that chains begin, a wait on a helper and the result read. begin methods fill an Invocation
 * with arguments in the order the constructor declared the parameters; end methods read results by
 * handle. Property changes reach the current user delegate through private notify methods under
 * iPropertyLock, and dispose tears everything down once.
 */
package org.midaza.ohnet;

import java.util.LinkedList;

import org.openhome.net.controlpoint.ArgumentString;
import org.openhome.net.controlpoint.ArgumentUint;
import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpProxy;
import org.openhome.net.controlpoint.ICpProxyListener;
import org.openhome.net.controlpoint.IPropertyChangeListener;
import org.openhome.net.controlpoint.Invocation;
import org.openhome.net.controlpoint.PropertyChangeListener;
import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.core.Action;
import org.openhome.net.core.ParameterString;
import org.openhome.net.core.ParameterUint;
import org.openhome.net.core.PropertyUint;

/**
 * Proxy for version 1 of the midaza-org:Log:1 service
 */
public class CpProxyMidazaOrgLog1 extends CpProxy implements ICpProxyMidazaOrgLog1 {
	/**
	 * Built once in the constructor and reused for every invocation until dispose destroys them.
	 */
	private Action iActionGetLogDataLength;
	private Action iActionGetLogData;
	private Action iActionGetLogStart;
	private Action iActionSetLogStart;
	/**
	 * Registered with the base class through addProperty and read by the two property getters.
	 */
	private PropertyUint iLogDataLength;
	private PropertyUint iLogStart;
	/**
	 * Each starts as a plain PropertyChangeListener and is replaced through its setter.
	 */
	private IPropertyChangeListener iLogDataLengthChanged;
	private IPropertyChangeListener iLogStartChanged;
	/**
	 * Serialises storing a delegate with reporting to it, so a setter waits for a running
	 * notification to finish.
	 */
	private Object iPropertyLock;

	public CpProxyMidazaOrgLog1(CpDevice aDevice)
	{
		super("midaza-org", "Log", 1, aDevice);
		// Used only as the second argument of the LogData string parameter; nothing is added to it
		// here.
		LinkedList list = new LinkedList();

		iActionGetLogDataLength = new Action("GetLogDataLength");
		ParameterUint dataLengthParam = new ParameterUint("DataLength");
		iActionGetLogDataLength.addOutputParameter(dataLengthParam);

		// Declaration order fixes argument order: StartPosition is input 0 and RequestedLength
		// input 1, matching the inIdx++ sequence in beginGetLogData.
		iActionGetLogData = new Action("GetLogData");
		ParameterUint startPositionParam = new ParameterUint("StartPosition");
		iActionGetLogData.addInputParameter(startPositionParam);
		ParameterUint requestedLengthParam = new ParameterUint("RequestedLength");
		iActionGetLogData.addInputParameter(requestedLengthParam);
		ParameterString logDataParam = new ParameterString("LogData", list);
		iActionGetLogData.addOutputParameter(logDataParam);

		iActionGetLogStart = new Action("GetLogStart");
		ParameterUint getStartPositionParam = new ParameterUint("StartPosition");
		iActionGetLogStart.addOutputParameter(getStartPositionParam);

		iActionSetLogStart = new Action("SetLogStart");
		ParameterUint setStartPositionParam = new ParameterUint("StartPosition");
		iActionSetLogStart.addInputParameter(setStartPositionParam);

		iLogDataLengthChanged = new PropertyChangeListener();
		{
			// This fixed listener calls back into the proxy, which reports to whatever delegate is
			// current, so a later setter call takes effect without rebuilding the property.
			PropertyChangeListener listener = new PropertyChangeListener() {
				public void notifyChange() { logDataLengthPropertyChanged(); }
			};
			iLogDataLength = new PropertyUint("LogDataLength", listener);
			addProperty(iLogDataLength);
		}
		iLogStartChanged = new PropertyChangeListener();
		{
			PropertyChangeListener listener = new PropertyChangeListener() {
				public void notifyChange() { logStartPropertyChanged(); }
			};
			iLogStart = new PropertyUint("LogStart", listener);
			addProperty(iLogStart);
		}
	
		iPropertyLock = new Object();
	}

	public long syncGetLogDataLength()
	{
		// Waits on the helper whose listener was passed to begin, then calls reportError before
		// reading the length, so the result is read only after the wait.
		SyncGetLogDataLengthMidazaOrgLog1 sync = new SyncGetLogDataLengthMidazaOrgLog1(this);
		beginGetLogDataLength(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getDataLength();
	}

	public void beginGetLogDataLength(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetLogDataLength, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetLogDataLength.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public long endGetLogDataLength(long aAsyncHandle)
	{
		// A non-null ProxyError for the handle is thrown, so the output at index 0, the action's
		// only output, is read only when no error is recorded.
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputUint(aAsyncHandle, index++);
	}

	public String syncGetLogData(long aStartPosition, long aRequestedLength)
	{
		SyncGetLogDataMidazaOrgLog1 sync = new SyncGetLogDataMidazaOrgLog1(this);
		beginGetLogData(aStartPosition, aRequestedLength, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getLogData();
	}

	public void beginGetLogData(long aStartPosition, long aRequestedLength, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetLogData, aListener);
		int inIdx = 0;
		int outIdx = 0;
		// The two inIdx++ reads take input 0 then input 1, so aStartPosition goes to StartPosition
		// and aRequestedLength to RequestedLength; swapping these lines would swap the values
		// sent.
		invocation.addInput(new ArgumentUint((ParameterUint)iActionGetLogData.getInputParameter(inIdx++), aStartPosition));
		invocation.addInput(new ArgumentUint((ParameterUint)iActionGetLogData.getInputParameter(inIdx++), aRequestedLength));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetLogData.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetLogData(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public long syncGetLogStart()
	{
		SyncGetLogStartMidazaOrgLog1 sync = new SyncGetLogStartMidazaOrgLog1(this);
		beginGetLogStart(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getStartPosition();
	}

	public void beginGetLogStart(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetLogStart, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentUint((ParameterUint)iActionGetLogStart.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public long endGetLogStart(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputUint(aAsyncHandle, index++);
	}

	public void syncSetLogStart(long aStartPosition)
	{
		SyncSetLogStartMidazaOrgLog1 sync = new SyncSetLogStartMidazaOrgLog1(this);
		beginSetLogStart(aStartPosition, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
	}

	public void beginSetLogStart(long aStartPosition, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionSetLogStart, aListener);
		int inIdx = 0;
		invocation.addInput(new ArgumentUint((ParameterUint)iActionSetLogStart.getInputParameter(inIdx++), aStartPosition));
		iService.invokeAction(invocation);
	}

	public void endSetLogStart(long aAsyncHandle)
	{
		// SetLogStart has no outputs, so this end method only turns an error on the handle into a
		// thrown ProxyError.
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	public void setPropertyLogDataLengthChanged(IPropertyChangeListener aLogDataLengthChanged)
	{
		// Holding the lock means a change already being reported finishes with the old delegate
		// before the new one is stored.
		synchronized (iPropertyLock) {
			iLogDataLengthChanged = aLogDataLengthChanged;
		}
	}

	private void logDataLengthPropertyChanged()
	{
		synchronized (iPropertyLock) {
			reportEvent(iLogDataLengthChanged);
		}
	}

	public void setPropertyLogStartChanged(IPropertyChangeListener aLogStartChanged)
	{
		synchronized (iPropertyLock) {
			iLogStartChanged = aLogStartChanged;
		}
	}

	private void logStartPropertyChanged()
	{
		synchronized (iPropertyLock) {
			reportEvent(iLogStartChanged);
		}
	}

	public long getPropertyLogDataLength()
	{
		// Read between the base class's propertyReadLock and propertyReadUnlock, then returned as
		// long.
		propertyReadLock();		
		long val = iLogDataLength.getValue();
		propertyReadUnlock();
		return val;
	}

	public long getPropertyLogStart()
	{
		propertyReadLock();		
		long val = iLogStart.getValue();
		propertyReadUnlock();
		return val;
	}

	public void dispose()
	{
		synchronized (this) {
			// A zero handle marks a disposed proxy, so a repeat call returns at once and the
			// actions and properties are destroyed only once; disposeProxy runs and iHandle is
			// cleared before the destroy calls.
			if (iHandle == 0)
				return;
			disposeProxy();
			iHandle = 0;
			iActionGetLogDataLength.destroy();
			iActionGetLogData.destroy();
			iActionGetLogStart.destroy();
			iActionSetLogStart.destroy();
			iLogDataLength.destroy();
			iLogStart.destroy();
		}
	}
}
