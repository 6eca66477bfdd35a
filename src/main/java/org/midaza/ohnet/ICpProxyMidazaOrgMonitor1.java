package org.midaza.ohnet;

import org.openhome.net.controlpoint.ICpProxy;
import org.openhome.net.controlpoint.ICpProxyListener;
import org.openhome.net.controlpoint.IPropertyChangeListener;

interface ICpProxyMidazaOrgMonitor1 extends ICpProxy
{
    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public void syncStartContext(String aContext);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginStartContext(String aContext, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the StartContext action to retrieve the results.
     * 
     * @see #beginStartContext
     */
    public void endStartContext(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public void syncStopContext(String aContext);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginStopContext(String aContext, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the StopContext action to retrieve the results.
     * 
     * @see #beginStopContext
     */
    public void endStopContext(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public void syncStopRuntime();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginStopRuntime(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the StopRuntime action to retrieve the results.
     * 
     * @see #beginStopRuntime
     */
    public void endStopRuntime(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public void syncRelaunchRuntime();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginRelaunchRuntime(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the RelaunchRuntime action to retrieve the results.
     * 
     * @see #beginRelaunchRuntime
     */
    public void endRelaunchRuntime(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetAllContextStatus();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetAllContextStatus(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetAllContextStatus action to retrieve the results.
     * 
     * @see #beginGetAllContextStatus
     */
    public String endGetAllContextStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetAllComponentStatus();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetAllComponentStatus(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetAllComponentStatus action to retrieve the results.
     * 
     * @see #beginGetAllComponentStatus
     */
    public String endGetAllComponentStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetContextStatus(String aContext);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetContextStatus(String aContext, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetContextStatus action to retrieve the results.
     * 
     * @see #beginGetContextStatus
     */
    public String endGetContextStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetComponentStatus(String aComponent);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetComponentStatus(String aComponent, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetComponentStatus action to retrieve the results.
     * 
     * @see #beginGetComponentStatus
     */
    public String endGetComponentStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetContextComponentStatusList(String aContext);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetContextComponentStatusList(String aContext, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetContextComponentStatusList action to retrieve the results.
     * 
     * @see #beginGetContextComponentStatusList
     */
    public String endGetContextComponentStatusList(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetComponentContextStatus(String aComponent);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetComponentContextStatus(String aComponent, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetComponentContextStatus action to retrieve the results.
     * 
     * @see #beginGetComponentContextStatus
     */
    public String endGetComponentContextStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetHostAndPort();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetHostAndPort(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetHostAndPort action to retrieve the results.
     * 
     * @see #beginGetHostAndPort
     */
    public String endGetHostAndPort(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetAboutInfo();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetAboutInfo(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetAboutInfo action to retrieve the results.
     * 
     * @see #beginGetAboutInfo
     */
    public String endGetAboutInfo(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetErrorInfo();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetErrorInfo(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetErrorInfo action to retrieve the results.
     * 
     * @see #beginGetErrorInfo
     */
    public String endGetErrorInfo(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetProperty(String aComponent, String aName);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetProperty(String aComponent, String aName, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetProperty action to retrieve the results.
     * 
     * @see #beginGetProperty
     */
    public String endGetProperty(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncSetProperty(String aComponent, String aName, String aValue);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginSetProperty(String aComponent, String aName, String aValue, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the SetProperty action to retrieve the results.
     * 
     * @see #beginSetProperty
     */
    public String endSetProperty(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncSaveProperty(String aComponent, String aName, String aValue);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginSaveProperty(String aComponent, String aName, String aValue, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the SaveProperty action to retrieve the results.
     * 
     * @see #beginSaveProperty
     */
    public String endSaveProperty(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetRuntimeVersion();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetRuntimeVersion(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetRuntimeVersion action to retrieve the results.
     * 
     * @see #beginGetRuntimeVersion
     */
    public String endGetRuntimeVersion(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetAllModuleStatus();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetAllModuleStatus(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetAllModuleStatus action to retrieve the results.
     * 
     * @see #beginGetAllModuleStatus
     */
    public String endGetAllModuleStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetModuleStatus(String aModule);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetModuleStatus(String aModule, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetModuleStatus action to retrieve the results.
     * 
     * @see #beginGetModuleStatus
     */
    public String endGetModuleStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetAllPackageStatus();

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetAllPackageStatus(ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetAllPackageStatus action to retrieve the results.
     * 
     * @see #beginGetAllPackageStatus
     */
    public String endGetAllPackageStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetPackageStatus(String aPackageName);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetPackageStatus(String aPackageName, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetPackageStatus action to retrieve the results.
     * 
     * @see #beginGetPackageStatus
     */
    public String endGetPackageStatus(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetAllPackageProperties(String aPackageName);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetAllPackageProperties(String aPackageName, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetAllPackageProperties action to retrieve the results.
     * 
     * @see #beginGetAllPackageProperties
     */
    public String endGetAllPackageProperties(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetPackageProperty(String aPackageName, String aName);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetPackageProperty(String aPackageName, String aName, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetPackageProperty action to retrieve the results.
     * 
     * @see #beginGetPackageProperty
     */
    public String endGetPackageProperty(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetPackageAboutInfo(String aPackageName);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetPackageAboutInfo(String aPackageName, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetPackageAboutInfo action to retrieve the results.
     * 
     * @see #beginGetPackageAboutInfo
     */
    public String endGetPackageAboutInfo(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public void syncCheckPackage(String aPackageName, String aURL, String aToken);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginCheckPackage(String aPackageName, String aURL, String aToken, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the CheckPackage action to retrieve the results.
     * 
     * @see #beginCheckPackage
     */
    public void endCheckPackage(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public void syncInstallPackage(String aPackageName, String aURL, String aToken);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginInstallPackage(String aPackageName, String aURL, String aToken, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the InstallPackage action to retrieve the results.
     * 
     * @see #beginInstallPackage
     */
    public void endInstallPackage(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public void syncRemovePackage(String aPackageName);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginRemovePackage(String aPackageName, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the RemovePackage action to retrieve the results.
     * 
     * @see #beginRemovePackage
     */
    public void endRemovePackage(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public void syncUndoPackage(String aPackageName);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginUndoPackage(String aPackageName, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the UndoPackage action to retrieve the results.
     * 
     * @see #beginUndoPackage
     */
    public void endUndoPackage(long aAsyncHandle);

    /**
     * Invoke the action synchronously.
     * 
     * Blocks until the action has been processed
     * on the device and sets any output arguments.
     */
    public String syncGetLogData(long aOffset, long aDataLength);

    /**
     * Invoke the action asynchronously.
     * 
     * Returns immediately and will run the client's callback when the
     * action has been processed by the device and any output arguments
     * are available. 
     */
    public void beginGetLogData(long aOffset, long aDataLength, ICpProxyListener aCallback);

    /**
     * Must be called for each invocation of the GetLogData action to retrieve the results.
     * 
     * @see #beginGetLogData
     */
    public String endGetLogData(long aAsyncHandle);

    /**
     * Set a callback to be run when the AllContextStatus state variable changes.
     */
    public void setPropertyAllContextStatusChanged(IPropertyChangeListener aAllContextStatusChanged);

    /**
     * Get a copy of the AllContextStatus state variable
     */
    public String getPropertyAllContextStatus();

    /**
     * Set a callback to be run when the AllComponentStatus state variable changes.
     */
    public void setPropertyAllComponentStatusChanged(IPropertyChangeListener aAllComponentStatusChanged);

    /**
     * Get a copy of the AllComponentStatus state variable
     */
    public String getPropertyAllComponentStatus();

    /**
     * Set a callback to be run when the LogDataLength state variable changes.
     */
    public void setPropertyLogDataLengthChanged(IPropertyChangeListener aLogDataLengthChanged);

    /**
     * Get a copy of the LogDataLength state variable
     */
    public long getPropertyLogDataLength();
}
