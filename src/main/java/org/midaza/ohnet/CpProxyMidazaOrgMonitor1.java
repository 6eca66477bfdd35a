/*
 * Client-side proxy for version 1 of a device's midaza-org Monitor service, built on the ohNet
 * control point. It lets a caller start and stop contexts, stop or relaunch the remote runtime,
 * query context, component, module and package status, read, set and save properties, check,
 * install, remove and undo packages, and fetch log data. The constructor describes each action's
 * parameters once. Each action then has three methods: a begin method that sends an invocation
 * without waiting, an end method that checks the completed handle and reads any output, and a sync
 * method that joins the two through a helper and blocks. Three evented properties are read through
 * getters and reported to listeners that setters can swap under one lock, and dispose frees
 * everything once.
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
import org.openhome.net.core.PropertyString;
import org.openhome.net.core.PropertyUint;

/**
 * Proxy for version 1 of the midaza-org:Monitor:1 service
 */
public class CpProxyMidazaOrgMonitor1 extends CpProxy implements ICpProxyMidazaOrgMonitor1 {
	/**
	 * One Action per remote action. Each is built once in the constructor with its parameters in a
	 * fixed order and destroyed in dispose. The begin methods fetch every parameter back from
	 * these objects by position, so the order in which the constructor adds them is the order the
	 * arguments must follow.
	 */
	private Action iActionStartContext;
	private Action iActionStopContext;
	private Action iActionStopRuntime;
	private Action iActionRelaunchRuntime;
	private Action iActionGetAllContextStatus;
	private Action iActionGetAllComponentStatus;
	private Action iActionGetContextStatus;
	private Action iActionGetComponentStatus;
	private Action iActionGetContextComponentStatusList;
	private Action iActionGetComponentContextStatus;
	private Action iActionGetHostAndPort;
	private Action iActionGetAboutInfo;
	private Action iActionGetErrorInfo;
	private Action iActionGetProperty;
	private Action iActionSetProperty;
	private Action iActionSaveProperty;
	private Action iActionGetRuntimeVersion;
	private Action iActionGetAllModuleStatus;
	private Action iActionGetModuleStatus;
	private Action iActionGetAllPackageStatus;
	private Action iActionGetPackageStatus;
	private Action iActionGetAllPackageProperties;
	private Action iActionGetPackageProperty;
	private Action iActionGetPackageAboutInfo;
	private Action iActionCheckPackage;
	private Action iActionInstallPackage;
	private Action iActionRemovePackage;
	private Action iActionUndoPackage;
	/**
	 * The only action with unsigned integer inputs; every other parameter in this class is a
	 * string.
	 */
	private Action iActionGetLogData;
	/**
	 * The values the service reports by event. The constructor registers them with the proxy
	 * through addProperty, and the getProperty methods read them.
	 */
	private PropertyString iAllContextStatus;
	private PropertyString iAllComponentStatus;
	/**
	 * An unsigned value, handed to callers as a Java long by getPropertyLogDataLength.
	 */
	private PropertyUint iLogDataLength;
	/**
	 * The listeners told of each property change at the moment it is reported. They start as plain
	 * PropertyChangeListener objects rather than null, and only the matching setter replaces them.
	 */
	private IPropertyChangeListener iAllContextStatusChanged;
	private IPropertyChangeListener iAllComponentStatusChanged;
	private IPropertyChangeListener iLogDataLengthChanged;
	/**
	 * A lock of its own, apart from the proxy's property read lock that the value getters take.
	 */
	private Object iPropertyLock;

	/**
	 * Needs the CpDevice whose Monitor service this proxy will call. Once the constructor returns,
	 * every action, property and listener field is set, and the other methods take that for
	 * granted without null checks.
	 */
	public CpProxyMidazaOrgMonitor1(CpDevice aDevice)
	{
		super("midaza-org", "Monitor", 1, aDevice);
		// The list given as the string parameters' allowed values is left empty: any value is
		// allowed.
		LinkedList list = new LinkedList();

		// Parameters are added in a fixed order, and the begin methods fetch them back by index.
		// Each action's parameters are made in a block of their own, so their local names can
		// repeat from one action to the next.

		iActionStartContext = new Action("StartContext");
		{
			// StartContext has one string input and no output, so its begin method adds one
			// argument and its end method only checks for an error.
			ParameterString contextParam = new ParameterString("Context", list);
			iActionStartContext.addInputParameter(contextParam);
		}

		iActionStopContext = new Action("StopContext");
		{
			// Same single input as StartContext, but with parameter objects of its own rather than
			// shared ones.
			ParameterString contextParam = new ParameterString("Context", list);
			iActionStopContext.addInputParameter(contextParam);
		}

		// StopRuntime takes no parameters, so beginStopRuntime sends an invocation with no
		// arguments at all.
		iActionStopRuntime = new Action("StopRuntime");

		// RelaunchRuntime, like StopRuntime, has neither inputs nor outputs.
		iActionRelaunchRuntime = new Action("RelaunchRuntime");

		iActionGetAllContextStatus = new Action("GetAllContextStatus");
		{
			// Output only: the begin method adds one empty output argument and the end method
			// reads it back at output position 0.
			ParameterString allContextStatusParam = new ParameterString("AllContextStatus", list);
			iActionGetAllContextStatus.addOutputParameter(allContextStatusParam);
		}

		iActionGetAllComponentStatus = new Action("GetAllComponentStatus");
		{
			ParameterString allComponentStatusParam = new ParameterString("AllComponentStatus", list);
			iActionGetAllComponentStatus.addOutputParameter(allComponentStatusParam);
		}

		iActionGetContextStatus = new Action("GetContextStatus");
		{
			// Inputs and outputs are counted separately, so Context is input 0 and ContextStatus
			// is output 0, even though each is the first of its kind.
			ParameterString contextParam = new ParameterString("Context", list);
			iActionGetContextStatus.addInputParameter(contextParam);
			ParameterString contextStatusParam = new ParameterString("ContextStatus", list);
			iActionGetContextStatus.addOutputParameter(contextStatusParam);
		}

		iActionGetComponentStatus = new Action("GetComponentStatus");
		{
			ParameterString componentParam = new ParameterString("Component", list);
			iActionGetComponentStatus.addInputParameter(componentParam);
			ParameterString componentStatusParam = new ParameterString("ComponentStatus", list);
			iActionGetComponentStatus.addOutputParameter(componentStatusParam);
		}

		iActionGetContextComponentStatusList = new Action("GetContextComponentStatusList");
		{
			ParameterString contextParam = new ParameterString("Context", list);
			iActionGetContextComponentStatusList.addInputParameter(contextParam);
			ParameterString componentStatusListParam = new ParameterString("ComponentStatusList", list);
			iActionGetContextComponentStatusList.addOutputParameter(componentStatusListParam);
		}

		iActionGetComponentContextStatus = new Action("GetComponentContextStatus");
		{
			ParameterString componentParam = new ParameterString("Component", list);
			iActionGetComponentContextStatus.addInputParameter(componentParam);
			ParameterString contextStatusParam = new ParameterString("ContextStatus", list);
			iActionGetComponentContextStatus.addOutputParameter(contextStatusParam);
		}

		iActionGetHostAndPort = new Action("GetHostAndPort");
		{
			ParameterString hostAndPortParam = new ParameterString("HostAndPort", list);
			iActionGetHostAndPort.addOutputParameter(hostAndPortParam);
		}

		iActionGetAboutInfo = new Action("GetAboutInfo");
		{
			ParameterString aboutInfoParam = new ParameterString("AboutInfo", list);
			iActionGetAboutInfo.addOutputParameter(aboutInfoParam);
		}

		iActionGetErrorInfo = new Action("GetErrorInfo");
		{
			ParameterString errorInfoParam = new ParameterString("ErrorInfo", list);
			iActionGetErrorInfo.addOutputParameter(errorInfoParam);
		}

		iActionGetProperty = new Action("GetProperty");
		{
			// Two inputs in the order Component, then Name, which become input 0 and input 1 in
			// beginGetProperty.
			ParameterString componentParam = new ParameterString("Component", list);
			iActionGetProperty.addInputParameter(componentParam);
			ParameterString nameParam = new ParameterString("Name", list);
			iActionGetProperty.addInputParameter(nameParam);
			ParameterString valueParam = new ParameterString("Value", list);
			iActionGetProperty.addOutputParameter(valueParam);
		}

		iActionSetProperty = new Action("SetProperty");
		{
			// SetProperty takes three inputs, Component, Name and Value, at positions 0 to 2, and
			// returns one Result output at position 0.
			ParameterString componentParam = new ParameterString("Component", list);
			iActionSetProperty.addInputParameter(componentParam);
			ParameterString nameParam = new ParameterString("Name", list);
			iActionSetProperty.addInputParameter(nameParam);
			ParameterString valueParam = new ParameterString("Value", list);
			iActionSetProperty.addInputParameter(valueParam);
			ParameterString resultParam = new ParameterString("Result", list);
			iActionSetProperty.addOutputParameter(resultParam);
		}

		iActionSaveProperty = new Action("SaveProperty");
		{
			// Same layout as SetProperty, built as separate objects for SaveProperty.
			ParameterString componentParam = new ParameterString("Component", list);
			iActionSaveProperty.addInputParameter(componentParam);
			ParameterString nameParam = new ParameterString("Name", list);
			iActionSaveProperty.addInputParameter(nameParam);
			ParameterString valueParam = new ParameterString("Value", list);
			iActionSaveProperty.addInputParameter(valueParam);
			ParameterString resultParam = new ParameterString("Result", list);
			iActionSaveProperty.addOutputParameter(resultParam);
		}

		iActionGetRuntimeVersion = new Action("GetRuntimeVersion");
		{
			ParameterString runtimeVersionParam = new ParameterString("RuntimeVersion", list);
			iActionGetRuntimeVersion.addOutputParameter(runtimeVersionParam);
		}

		iActionGetAllModuleStatus = new Action("GetAllModuleStatus");
		{
			ParameterString allModuleStatusParam = new ParameterString("AllModuleStatus", list);
			iActionGetAllModuleStatus.addOutputParameter(allModuleStatusParam);
		}

		iActionGetModuleStatus = new Action("GetModuleStatus");
		{
			ParameterString moduleParam = new ParameterString("Module", list);
			iActionGetModuleStatus.addInputParameter(moduleParam);
			ParameterString moduleStatusParam = new ParameterString("ModuleStatus", list);
			iActionGetModuleStatus.addOutputParameter(moduleStatusParam);
		}

		iActionGetAllPackageStatus = new Action("GetAllPackageStatus");
		{
			ParameterString allPackageStatusParam = new ParameterString("AllPackageStatus", list);
			iActionGetAllPackageStatus.addOutputParameter(allPackageStatusParam);
		}

		iActionGetPackageStatus = new Action("GetPackageStatus");
		{
			ParameterString packageNameParam = new ParameterString("PackageName", list);
			iActionGetPackageStatus.addInputParameter(packageNameParam);
			ParameterString packageStatusParam = new ParameterString("PackageStatus", list);
			iActionGetPackageStatus.addOutputParameter(packageStatusParam);
		}

		iActionGetAllPackageProperties = new Action("GetAllPackageProperties");
		{
			// The output is named PackageProperties rather than after the action;
			// syncGetAllPackageProperties returns it through the helper's getPackageProperties.
			ParameterString packageNameParam = new ParameterString("PackageName", list);
			iActionGetAllPackageProperties.addInputParameter(packageNameParam);
			ParameterString packagePropertiesParam = new ParameterString("PackageProperties", list);
			iActionGetAllPackageProperties.addOutputParameter(packagePropertiesParam);
		}

		iActionGetPackageProperty = new Action("GetPackageProperty");
		{
			ParameterString packageNameParam = new ParameterString("PackageName", list);
			iActionGetPackageProperty.addInputParameter(packageNameParam);
			ParameterString nameParam = new ParameterString("Name", list);
			iActionGetPackageProperty.addInputParameter(nameParam);
			ParameterString valueParam = new ParameterString("Value", list);
			iActionGetPackageProperty.addOutputParameter(valueParam);
		}

		iActionGetPackageAboutInfo = new Action("GetPackageAboutInfo");
		{
			ParameterString packageNameParam = new ParameterString("PackageName", list);
			iActionGetPackageAboutInfo.addInputParameter(packageNameParam);
			ParameterString packageAboutInfoParam = new ParameterString("PackageAboutInfo", list);
			iActionGetPackageAboutInfo.addOutputParameter(packageAboutInfoParam);
		}

		iActionCheckPackage = new Action("CheckPackage");
		{
			// CheckPackage, like InstallPackage, takes PackageName, URL and Token in that order
			// and has no output, so its sync method returns nothing.
			ParameterString packageNameParam = new ParameterString("PackageName", list);
			iActionCheckPackage.addInputParameter(packageNameParam);
			ParameterString urlParam = new ParameterString("URL", list);
			iActionCheckPackage.addInputParameter(urlParam);
			ParameterString tokenParam = new ParameterString("Token", list);
			iActionCheckPackage.addInputParameter(tokenParam);
		}

		iActionInstallPackage = new Action("InstallPackage");
		{
			ParameterString packageNameParam = new ParameterString("PackageName", list);
			iActionInstallPackage.addInputParameter(packageNameParam);
			ParameterString urlParam = new ParameterString("URL", list);
			iActionInstallPackage.addInputParameter(urlParam);
			ParameterString tokenParam = new ParameterString("Token", list);
			iActionInstallPackage.addInputParameter(tokenParam);
		}

		iActionRemovePackage = new Action("RemovePackage");
		{
			// RemovePackage and UndoPackage each take only the package name.
			ParameterString packageNameParam = new ParameterString("PackageName", list);
			iActionRemovePackage.addInputParameter(packageNameParam);
		}

		iActionUndoPackage = new Action("UndoPackage");
		{
			ParameterString packageNameParam = new ParameterString("PackageName", list);
			iActionUndoPackage.addInputParameter(packageNameParam);
		}

		iActionGetLogData = new Action("GetLogData");
		{
			// Offset and DataLength are unsigned integer parameters. beginGetLogData must
			// therefore cast them back to ParameterUint and wrap the values in ArgumentUint; the
			// single output is still a string.
			ParameterUint offsetParam = new ParameterUint("Offset");
			iActionGetLogData.addInputParameter(offsetParam);
			ParameterUint dataLengthParam = new ParameterUint("DataLength");
			iActionGetLogData.addInputParameter(dataLengthParam);
			ParameterString logDataParam = new ParameterString("LogData", list);
			iActionGetLogData.addOutputParameter(logDataParam);
		}

		// The field first holds a plain listener. The anonymous listener made just below is a
		// different object, kept by the property rather than in any field.
		iAllContextStatusChanged = new PropertyChangeListener();
		{
			// Forwards every change to allContextStatusPropertyChanged, which then reports to
			// whatever listener the field holds at that moment. This lets a setter change where
			// reports go without rebuilding the property.
			PropertyChangeListener listener = new PropertyChangeListener() {
				public void notifyChange() { allContextStatusPropertyChanged(); }
			};
			// The property shares the name AllContextStatus with the GetAllContextStatus action's
			// output. The property holds the evented copy; the action fetches the value on
			// request.
			iAllContextStatus = new PropertyString("AllContextStatus", listener);
			addProperty(iAllContextStatus);
		}
		iAllComponentStatusChanged = new PropertyChangeListener();
		{
			PropertyChangeListener listener = new PropertyChangeListener() {
				public void notifyChange() { allComponentStatusPropertyChanged(); }
			};
			iAllComponentStatus = new PropertyString("AllComponentStatus", listener);
			addProperty(iAllComponentStatus);
		}
		iLogDataLengthChanged = new PropertyChangeListener();
		{
			PropertyChangeListener listener = new PropertyChangeListener() {
				public void notifyChange() { logDataLengthPropertyChanged(); }
			};
			// LogDataLength is the only unsigned property; the other two are strings.
			iLogDataLength = new PropertyUint("LogDataLength", listener);
			addProperty(iLogDataLength);
		}

		// This lock guards the three listener fields. The setters and the change methods both hold
		// it, so a swap never interleaves with a report.
		iPropertyLock = new Object();
	}

	public void syncStartContext(String aContext)
	{
		// This begins the invocation with the helper's listener and blocks until it finishes. It
		// then rethrows any error; the actions with an output read their result only after that.
		SyncStartContextMidazaOrgMonitor1 sync = new SyncStartContextMidazaOrgMonitor1(this);
		beginStartContext(aContext, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
	}

	/**
	 * Sends StartContext without waiting. The invocation carries aListener, which is called with
	 * an async handle on completion; that handle is what endStartContext expects.
	 */
	public void beginStartContext(String aContext, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionStartContext, aListener);
		// inIdx walks the inputs in the order the constructor added them, so position 0 here is
		// the Context parameter.
		int inIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionStartContext.getInputParameter(inIdx++), aContext));
		// Hands the invocation to the service and returns at once; the outcome reaches the caller
		// only through the listener.
		iService.invokeAction(invocation);
	}

	/**
	 * Must be given the handle of a completed StartContext invocation. The method declares no
	 * throws clause, so ProxyError is unchecked, and a failed call reaches the caller as a runtime
	 * exception.
	 */
	public void endStartContext(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	public void syncStopContext(String aContext)
	{
		SyncStopContextMidazaOrgMonitor1 sync = new SyncStopContextMidazaOrgMonitor1(this);
		beginStopContext(aContext, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
	}

	public void beginStopContext(String aContext, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionStopContext, aListener);
		int inIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionStopContext.getInputParameter(inIdx++), aContext));
		iService.invokeAction(invocation);
	}

	public void endStopContext(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	/**
	 * Blocks until StopRuntime completes. On failure reportError throws instead of returning.
	 */
	public void syncStopRuntime()
	{
		SyncStopRuntimeMidazaOrgMonitor1 sync = new SyncStopRuntimeMidazaOrgMonitor1(this);
		beginStopRuntime(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
	}

	/**
	 * No arguments are added, in line with an action built with no parameters.
	 */
	public void beginStopRuntime(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionStopRuntime, aListener);
		iService.invokeAction(invocation);
	}

	public void endStopRuntime(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	public void syncRelaunchRuntime()
	{
		SyncRelaunchRuntimeMidazaOrgMonitor1 sync = new SyncRelaunchRuntimeMidazaOrgMonitor1(this);
		beginRelaunchRuntime(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
	}

	public void beginRelaunchRuntime(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionRelaunchRuntime, aListener);
		iService.invokeAction(invocation);
	}

	public void endRelaunchRuntime(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	/**
	 * Returns the string the helper captured from the completed invocation. That line is reached
	 * only when reportError did not throw.
	 */
	public String syncGetAllContextStatus()
	{
		SyncGetAllContextStatusMidazaOrgMonitor1 sync = new SyncGetAllContextStatusMidazaOrgMonitor1(this);
		beginGetAllContextStatus(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getAllContextStatus();
	}

	public void beginGetAllContextStatus(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetAllContextStatus, aListener);
		int outIdx = 0;
		// The output argument goes in without a value; the service fills it, and
		// endGetAllContextStatus reads it back at the same position.
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllContextStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetAllContextStatus(long aAsyncHandle)
	{
		// The error is checked before any output is read, so no value is taken from a failed
		// invocation.
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		// index++ yields 0 before it increments, so the next call reads the single output,
		// AllContextStatus.
		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetAllComponentStatus()
	{
		SyncGetAllComponentStatusMidazaOrgMonitor1 sync = new SyncGetAllComponentStatusMidazaOrgMonitor1(this);
		beginGetAllComponentStatus(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getAllComponentStatus();
	}

	public void beginGetAllComponentStatus(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetAllComponentStatus, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllComponentStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetAllComponentStatus(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetContextStatus(String aContext)
	{
		SyncGetContextStatusMidazaOrgMonitor1 sync = new SyncGetContextStatusMidazaOrgMonitor1(this);
		beginGetContextStatus(aContext, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getContextStatus();
	}

	public void beginGetContextStatus(String aContext, ICpProxyListener aListener)
	{
		// The input is added before the output. Each uses its own counter, and both counters start
		// at 0.
		Invocation invocation = iService.getInvocation(iActionGetContextStatus, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetContextStatus.getInputParameter(inIdx++), aContext));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetContextStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetContextStatus(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetComponentStatus(String aComponent)
	{
		SyncGetComponentStatusMidazaOrgMonitor1 sync = new SyncGetComponentStatusMidazaOrgMonitor1(this);
		beginGetComponentStatus(aComponent, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getComponentStatus();
	}

	public void beginGetComponentStatus(String aComponent, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetComponentStatus, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetComponentStatus.getInputParameter(inIdx++), aComponent));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetComponentStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetComponentStatus(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetContextComponentStatusList(String aContext)
	{
		SyncGetContextComponentStatusListMidazaOrgMonitor1 sync = new SyncGetContextComponentStatusListMidazaOrgMonitor1(this);
		beginGetContextComponentStatusList(aContext, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		// The output of this action is named ComponentStatusList, so the helper's getter carries
		// that name rather than the action's.
		return sync.getComponentStatusList();
	}

	public void beginGetContextComponentStatusList(String aContext, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetContextComponentStatusList, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetContextComponentStatusList.getInputParameter(inIdx++), aContext));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetContextComponentStatusList.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetContextComponentStatusList(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetComponentContextStatus(String aComponent)
	{
		SyncGetComponentContextStatusMidazaOrgMonitor1 sync = new SyncGetComponentContextStatusMidazaOrgMonitor1(this);
		beginGetComponentContextStatus(aComponent, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		// The output of GetComponentContextStatus is named ContextStatus, as in GetContextStatus,
		// even though its input is a component, so the helper's getter is getContextStatus.
		return sync.getContextStatus();
	}

	public void beginGetComponentContextStatus(String aComponent, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetComponentContextStatus, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetComponentContextStatus.getInputParameter(inIdx++), aComponent));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetComponentContextStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetComponentContextStatus(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetHostAndPort()
	{
		SyncGetHostAndPortMidazaOrgMonitor1 sync = new SyncGetHostAndPortMidazaOrgMonitor1(this);
		beginGetHostAndPort(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getHostAndPort();
	}

	public void beginGetHostAndPort(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetHostAndPort, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetHostAndPort.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetHostAndPort(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetAboutInfo()
	{
		SyncGetAboutInfoMidazaOrgMonitor1 sync = new SyncGetAboutInfoMidazaOrgMonitor1(this);
		beginGetAboutInfo(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getAboutInfo();
	}

	public void beginGetAboutInfo(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetAboutInfo, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetAboutInfo.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetAboutInfo(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetErrorInfo()
	{
		SyncGetErrorInfoMidazaOrgMonitor1 sync = new SyncGetErrorInfoMidazaOrgMonitor1(this);
		beginGetErrorInfo(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getErrorInfo();
	}

	public void beginGetErrorInfo(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetErrorInfo, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetErrorInfo.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetErrorInfo(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetProperty(String aComponent, String aName)
	{
		SyncGetPropertyMidazaOrgMonitor1 sync = new SyncGetPropertyMidazaOrgMonitor1(this);
		beginGetProperty(aComponent, aName, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		// Returns the single Value output once the call has completed without error.
		return sync.getValue();
	}

	public void beginGetProperty(String aComponent, String aName, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetProperty, aListener);
		int inIdx = 0;
		int outIdx = 0;
		// Component goes in as input 0 and Name as input 1, matching the constructor. Swapping
		// these two lines would send the caller's component where the service expects the property
		// name.
		invocation.addInput(new ArgumentString((ParameterString)iActionGetProperty.getInputParameter(inIdx++), aComponent));
		invocation.addInput(new ArgumentString((ParameterString)iActionGetProperty.getInputParameter(inIdx++), aName));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetProperty.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetProperty(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncSetProperty(String aComponent, String aName, String aValue)
	{
		SyncSetPropertyMidazaOrgMonitor1 sync = new SyncSetPropertyMidazaOrgMonitor1(this);
		beginSetProperty(aComponent, aName, aValue, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		// Returns the Result output string, which is a separate output, not the value that was
		// passed in.
		return sync.getResult();
	}

	public void beginSetProperty(String aComponent, String aName, String aValue, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionSetProperty, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionSetProperty.getInputParameter(inIdx++), aComponent));
		invocation.addInput(new ArgumentString((ParameterString)iActionSetProperty.getInputParameter(inIdx++), aName));
		// Value is the third input. inIdx steps 0 for Component, 1 for Name and 2 for Value, and
		// ends at 3 after this line.
		invocation.addInput(new ArgumentString((ParameterString)iActionSetProperty.getInputParameter(inIdx++), aValue));
		invocation.addOutput(new ArgumentString((ParameterString)iActionSetProperty.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endSetProperty(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncSaveProperty(String aComponent, String aName, String aValue)
	{
		SyncSavePropertyMidazaOrgMonitor1 sync = new SyncSavePropertyMidazaOrgMonitor1(this);
		beginSaveProperty(aComponent, aName, aValue, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		// Same inputs and output as syncSetProperty; only the action invoked differs.
		return sync.getResult();
	}

	public void beginSaveProperty(String aComponent, String aName, String aValue, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionSaveProperty, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionSaveProperty.getInputParameter(inIdx++), aComponent));
		invocation.addInput(new ArgumentString((ParameterString)iActionSaveProperty.getInputParameter(inIdx++), aName));
		invocation.addInput(new ArgumentString((ParameterString)iActionSaveProperty.getInputParameter(inIdx++), aValue));
		invocation.addOutput(new ArgumentString((ParameterString)iActionSaveProperty.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endSaveProperty(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetRuntimeVersion()
	{
		SyncGetRuntimeVersionMidazaOrgMonitor1 sync = new SyncGetRuntimeVersionMidazaOrgMonitor1(this);
		beginGetRuntimeVersion(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getRuntimeVersion();
	}

	public void beginGetRuntimeVersion(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetRuntimeVersion, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetRuntimeVersion.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetRuntimeVersion(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetAllModuleStatus()
	{
		SyncGetAllModuleStatusMidazaOrgMonitor1 sync = new SyncGetAllModuleStatusMidazaOrgMonitor1(this);
		beginGetAllModuleStatus(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getAllModuleStatus();
	}

	public void beginGetAllModuleStatus(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetAllModuleStatus, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllModuleStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetAllModuleStatus(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetModuleStatus(String aModule)
	{
		SyncGetModuleStatusMidazaOrgMonitor1 sync = new SyncGetModuleStatusMidazaOrgMonitor1(this);
		beginGetModuleStatus(aModule, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getModuleStatus();
	}

	public void beginGetModuleStatus(String aModule, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetModuleStatus, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetModuleStatus.getInputParameter(inIdx++), aModule));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetModuleStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetModuleStatus(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetAllPackageStatus()
	{
		SyncGetAllPackageStatusMidazaOrgMonitor1 sync = new SyncGetAllPackageStatusMidazaOrgMonitor1(this);
		beginGetAllPackageStatus(sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getAllPackageStatus();
	}

	public void beginGetAllPackageStatus(ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetAllPackageStatus, aListener);
		int outIdx = 0;
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllPackageStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetAllPackageStatus(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetPackageStatus(String aPackageName)
	{
		SyncGetPackageStatusMidazaOrgMonitor1 sync = new SyncGetPackageStatusMidazaOrgMonitor1(this);
		beginGetPackageStatus(aPackageName, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getPackageStatus();
	}

	public void beginGetPackageStatus(String aPackageName, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetPackageStatus, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetPackageStatus.getInputParameter(inIdx++), aPackageName));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetPackageStatus.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetPackageStatus(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetAllPackageProperties(String aPackageName)
	{
		SyncGetAllPackagePropertiesMidazaOrgMonitor1 sync = new SyncGetAllPackagePropertiesMidazaOrgMonitor1(this);
		beginGetAllPackageProperties(aPackageName, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		// Returns the PackageProperties output of the given package.
		return sync.getPackageProperties();
	}

	public void beginGetAllPackageProperties(String aPackageName, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetAllPackageProperties, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetAllPackageProperties.getInputParameter(inIdx++), aPackageName));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetAllPackageProperties.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetAllPackageProperties(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetPackageProperty(String aPackageName, String aName)
	{
		SyncGetPackagePropertyMidazaOrgMonitor1 sync = new SyncGetPackagePropertyMidazaOrgMonitor1(this);
		beginGetPackageProperty(aPackageName, aName, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getValue();
	}

	public void beginGetPackageProperty(String aPackageName, String aName, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetPackageProperty, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetPackageProperty.getInputParameter(inIdx++), aPackageName));
		invocation.addInput(new ArgumentString((ParameterString)iActionGetPackageProperty.getInputParameter(inIdx++), aName));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetPackageProperty.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetPackageProperty(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	public String syncGetPackageAboutInfo(String aPackageName)
	{
		SyncGetPackageAboutInfoMidazaOrgMonitor1 sync = new SyncGetPackageAboutInfoMidazaOrgMonitor1(this);
		beginGetPackageAboutInfo(aPackageName, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getPackageAboutInfo();
	}

	public void beginGetPackageAboutInfo(String aPackageName, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetPackageAboutInfo, aListener);
		int inIdx = 0;
		int outIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionGetPackageAboutInfo.getInputParameter(inIdx++), aPackageName));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetPackageAboutInfo.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetPackageAboutInfo(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	/**
	 * Has no output, so success is simply that reportError returns without throwing.
	 */
	public void syncCheckPackage(String aPackageName, String aURL, String aToken)
	{
		SyncCheckPackageMidazaOrgMonitor1 sync = new SyncCheckPackageMidazaOrgMonitor1(this);
		beginCheckPackage(aPackageName, aURL, aToken, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
	}

	public void beginCheckPackage(String aPackageName, String aURL, String aToken, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionCheckPackage, aListener);
		int inIdx = 0;
		// Arguments are matched to parameters by position, so PackageName, URL and Token must stay
		// in the order the constructor added them.
		invocation.addInput(new ArgumentString((ParameterString)iActionCheckPackage.getInputParameter(inIdx++), aPackageName));
		invocation.addInput(new ArgumentString((ParameterString)iActionCheckPackage.getInputParameter(inIdx++), aURL));
		invocation.addInput(new ArgumentString((ParameterString)iActionCheckPackage.getInputParameter(inIdx++), aToken));
		iService.invokeAction(invocation);
	}

	public void endCheckPackage(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	public void syncInstallPackage(String aPackageName, String aURL, String aToken)
	{
		SyncInstallPackageMidazaOrgMonitor1 sync = new SyncInstallPackageMidazaOrgMonitor1(this);
		beginInstallPackage(aPackageName, aURL, aToken, sync.getListener());
		sync.waitToComplete();
		// Like syncCheckPackage, it returns only after InstallPackage completes, and throws
		// instead if it failed.
		sync.reportError();
	}

	public void beginInstallPackage(String aPackageName, String aURL, String aToken, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionInstallPackage, aListener);
		int inIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionInstallPackage.getInputParameter(inIdx++), aPackageName));
		invocation.addInput(new ArgumentString((ParameterString)iActionInstallPackage.getInputParameter(inIdx++), aURL));
		invocation.addInput(new ArgumentString((ParameterString)iActionInstallPackage.getInputParameter(inIdx++), aToken));
		iService.invokeAction(invocation);
	}

	public void endInstallPackage(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	public void syncRemovePackage(String aPackageName)
	{
		SyncRemovePackageMidazaOrgMonitor1 sync = new SyncRemovePackageMidazaOrgMonitor1(this);
		beginRemovePackage(aPackageName, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
	}

	public void beginRemovePackage(String aPackageName, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionRemovePackage, aListener);
		int inIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionRemovePackage.getInputParameter(inIdx++), aPackageName));
		iService.invokeAction(invocation);
	}

	public void endRemovePackage(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	public void syncUndoPackage(String aPackageName)
	{
		SyncUndoPackageMidazaOrgMonitor1 sync = new SyncUndoPackageMidazaOrgMonitor1(this);
		beginUndoPackage(aPackageName, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
	}

	public void beginUndoPackage(String aPackageName, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionUndoPackage, aListener);
		int inIdx = 0;
		invocation.addInput(new ArgumentString((ParameterString)iActionUndoPackage.getInputParameter(inIdx++), aPackageName));
		iService.invokeAction(invocation);
	}

	public void endUndoPackage(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;
	}

	/**
	 * The offset and length are passed as longs because they fill unsigned integer parameters.
	 */
	public String syncGetLogData(long aOffset, long aDataLength)
	{
		SyncGetLogDataMidazaOrgMonitor1 sync = new SyncGetLogDataMidazaOrgMonitor1(this);
		beginGetLogData(aOffset, aDataLength, sync.getListener());
		sync.waitToComplete();
		sync.reportError();
		return sync.getLogData();
	}

	public void beginGetLogData(long aOffset, long aDataLength, ICpProxyListener aListener)
	{
		Invocation invocation = iService.getInvocation(iActionGetLogData, aListener);
		int inIdx = 0;
		int outIdx = 0;
		// Both unsigned inputs take the caller's long values directly; the DataLength argument
		// follows at input position 1.
		invocation.addInput(new ArgumentUint((ParameterUint)iActionGetLogData.getInputParameter(inIdx++), aOffset));
		invocation.addInput(new ArgumentUint((ParameterUint)iActionGetLogData.getInputParameter(inIdx++), aDataLength));
		invocation.addOutput(new ArgumentString((ParameterString)iActionGetLogData.getOutputParameter(outIdx++)));
		iService.invokeAction(invocation);
	}

	public String endGetLogData(long aAsyncHandle)
	{
		ProxyError error = Invocation.error(aAsyncHandle);
		if (error != null) throw error;

		int index = 0;
		// Reads the LogData string, the only output, at position 0.
		return Invocation.getOutputString(aAsyncHandle, index++);
	}

	/**
	 * Replaces the listener told of AllContextStatus changes. If a report is running it waits for
	 * it to finish, because both hold the same lock. A listener that calls this setter from inside
	 * its own notifyChange does not deadlock, since a Java monitor can be re-entered by the thread
	 * that holds it.
	 */
	public void setPropertyAllContextStatusChanged(IPropertyChangeListener aAllContextStatusChanged)
	{
		synchronized (iPropertyLock) {
			iAllContextStatusChanged = aAllContextStatusChanged;
		}
	}

	/**
	 * Runs from the property's forwarding listener on each AllContextStatus change. iPropertyLock
	 * is held across reportEvent, so a listener that blocks keeps every setter waiting. All three
	 * properties share this lock, so their reports never overlap.
	 */
	private void allContextStatusPropertyChanged()
	{
		synchronized (iPropertyLock) {
			reportEvent(iAllContextStatusChanged);
		}
	}

	/**
	 * Same rules as the AllContextStatus setter: it waits for a report in progress and takes
	 * effect from the next change.
	 */
	public void setPropertyAllComponentStatusChanged(IPropertyChangeListener aAllComponentStatusChanged)
	{
		synchronized (iPropertyLock) {
			iAllComponentStatusChanged = aAllComponentStatusChanged;
		}
	}

	/**
	 * Reports an AllComponentStatus change to the listener current at that moment, under the
	 * shared lock.
	 */
	private void allComponentStatusPropertyChanged()
	{
		synchronized (iPropertyLock) {
			reportEvent(iAllComponentStatusChanged);
		}
	}

	/**
	 * Swaps the LogDataLength listener under the same lock that its reports hold.
	 */
	public void setPropertyLogDataLengthChanged(IPropertyChangeListener aLogDataLengthChanged)
	{
		synchronized (iPropertyLock) {
			iLogDataLengthChanged = aLogDataLengthChanged;
		}
	}

	/**
	 * Reports a LogDataLength change. It shares the lock with the other two properties, so it
	 * waits while either of them is reporting.
	 */
	private void logDataLengthPropertyChanged()
	{
		synchronized (iPropertyLock) {
			reportEvent(iLogDataLengthChanged);
		}
	}

	/**
	 * Returns the latest evented value. The property read lock is held only while that one value
	 * is copied out. Each getter takes the lock separately, so two getters called one after the
	 * other may return values from different events.
	 */
	public String getPropertyAllContextStatus()
	{
		propertyReadLock();
		String val = iAllContextStatus.getValue();
		propertyReadUnlock();
		return val;
	}

	public String getPropertyAllComponentStatus()
	{
		propertyReadLock();
		String val = iAllComponentStatus.getValue();
		propertyReadUnlock();
		return val;
	}

	/**
	 * The unsigned value comes back as a long, with the same locking as the string getters.
	 */
	public long getPropertyLogDataLength()
	{
		propertyReadLock();
		long val = iLogDataLength.getValue();
		propertyReadUnlock();
		return val;
	}

	/**
	 * Frees the proxy and every action and property it built. The test and the reset of iHandle
	 * run under the same monitor, so when two threads call dispose only the first does the work,
	 * and any later call returns at once.
	 */
	public void dispose()
	{
		synchronized (this) {
			if (iHandle == 0)
				return;
			// The base proxy is released before any action or property object is destroyed. The
			// begin, sync and getter methods use those objects, so none of them may be called once
			// dispose has run.
			disposeProxy();
			// Zero marks the proxy as disposed for the test above.
			iHandle = 0;
			iActionStartContext.destroy();
			iActionStopContext.destroy();
			iActionStopRuntime.destroy();
			iActionRelaunchRuntime.destroy();
			iActionGetAllContextStatus.destroy();
			iActionGetAllComponentStatus.destroy();
			iActionGetContextStatus.destroy();
			iActionGetComponentStatus.destroy();
			iActionGetContextComponentStatusList.destroy();
			iActionGetComponentContextStatus.destroy();
			iActionGetHostAndPort.destroy();
			iActionGetAboutInfo.destroy();
			iActionGetErrorInfo.destroy();
			iActionGetProperty.destroy();
			iActionSetProperty.destroy();
			iActionSaveProperty.destroy();
			iActionGetRuntimeVersion.destroy();
			iActionGetAllModuleStatus.destroy();
			iActionGetModuleStatus.destroy();
			iActionGetAllPackageStatus.destroy();
			iActionGetPackageStatus.destroy();
			iActionGetAllPackageProperties.destroy();
			iActionGetPackageProperty.destroy();
			iActionGetPackageAboutInfo.destroy();
			iActionCheckPackage.destroy();
			iActionInstallPackage.destroy();
			iActionRemovePackage.destroy();
			iActionUndoPackage.destroy();
			iActionGetLogData.destroy();
			// The three properties registered with addProperty in the constructor are destroyed
			// last, after every action.
			iAllContextStatus.destroy();
			iAllComponentStatus.destroy();
			iLogDataLength.destroy();
		}
	}
}
