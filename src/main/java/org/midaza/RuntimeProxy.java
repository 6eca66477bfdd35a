/*
 * Mirrors RuntimeActions call for call, except getLaunchError, so a client can drive contexts,
 * packages, properties, logs and listeners through it. Failures are declared as
 * RuntimeErrorException, the superclass of RuntimeActionException, so an action's exception can
 * pass through unchanged. They are declared on more calls as well: stopRuntime, relaunchRuntime,
 * getHostAndPort, getErrorInfo and the three property methods.
 */
package org.midaza;

public interface RuntimeProxy {

  public void startContext(String context) throws RuntimeErrorException;
  public void stopContext(String context) throws RuntimeErrorException;
  public void stopRuntime() throws RuntimeErrorException;
  public void relaunchRuntime() throws RuntimeErrorException;

  /**
   * Status queries declare no exception, as in RuntimeActions.
   */
  public String getAllContextStatus();
  public String getAllComponentStatus();
  public String getContextStatus(String context);
  public String getComponentStatus(String component);
  public String getContextComponentStatusList(String context);
  public String getComponentContextStatus(String component);
  public String getHostAndPort() throws RuntimeErrorException;

  public String getAboutInfo() throws RuntimeErrorException;
  public String getErrorInfo() throws RuntimeErrorException;

  public String getProperty(String component, String property) throws RuntimeErrorException;
  public String setProperty(String component, String property, String value) throws RuntimeErrorException;
  public String saveProperty(String component, String property, String value) throws RuntimeErrorException;

  public String getRuntimeVersion();
  public String getAllModuleStatus() throws RuntimeErrorException;
  public String getModuleStatus(String module) throws RuntimeErrorException;
  public String getAllPackageStatus() throws RuntimeErrorException;
  public String getPackageStatus(String packagename) throws RuntimeErrorException;
  public String getAllPackageProperties(String packagename) throws RuntimeErrorException;
  public String getPackageProperty(String packagename, String name) throws RuntimeErrorException;
  public String getPackageAboutInfo(String packagename) throws RuntimeErrorException;
  /**
   * The third argument is named path here but index in RuntimeActions; both are plain Strings
   * passed in the same position.
   */
  public void checkPackage(String packagename, String packageversion, String path) throws RuntimeErrorException;
  public void installPackage(String packagename, String packageversion, String path) throws RuntimeErrorException;
  public void removePackage(String packagename) throws RuntimeErrorException;
  public void undoPackage(String packagename) throws RuntimeErrorException;

  public int getLogDataLength();
  public String getLogData(int start, final int length);
  public int getLogStart();
  public void setLogStart(int start);
  public void setLogUpdates(boolean enableUpdates);

  /**
   * The boolean results and Runnable scheduling match RuntimeActions exactly and declare no
   * exception.
   */
  public boolean addEventListener(RuntimeEvents listener);
  public boolean removeEventListener(RuntimeEvents listener);
  public void runAction(Runnable action);
  public void runAction(Runnable action, long delay);
  public void runAsync(Runnable action);
  public boolean isShutdown();
}
