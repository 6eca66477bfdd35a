/*
 * Command and query surface over the running runtime. It starts and stops named contexts, stops or
 * relaunches the runtime, and returns status, about, error and version text as strings. It also
 * reads and writes component properties, manages modules and packages, reads log data in slices,
 * registers RuntimeEvents listeners and schedules Runnable actions. The module and package calls,
 * plus startContext, stopContext and getAboutInfo, declare RuntimeActionException, whose code and
 * quoted values tell a caller what failed.
 */
package org.midaza;

public interface RuntimeActions {

  public void startContext(String context) throws RuntimeActionException;
  public void stopContext(String context) throws RuntimeActionException;
  public void stopRuntime();
  public void relaunchRuntime();

  public String getAllContextStatus();
  public String getAllComponentStatus();
  public String getContextStatus(String context);
  public String getComponentStatus(String component);
  public String getContextComponentStatusList(String context);
  public String getComponentContextStatus(String component);
  public String getHostAndPort();

  public String getAboutInfo() throws RuntimeActionException;
  public String getErrorInfo();
  public String getLaunchError();

  /**
   * Property calls name the component by a string, unlike Context, which takes the Component
   * object.
   */
  public String getProperty(String component, String property);
  public String setProperty(String component, String property, String value);
  public String saveProperty(String component, String property, String value);

  public String getRuntimeVersion();
  public String getAllModuleStatus() throws RuntimeActionException;
  public String getModuleStatus(String module) throws RuntimeActionException;
  public String getAllPackageStatus() throws RuntimeActionException;
  public String getPackageStatus(String packagename) throws RuntimeActionException;
  public String getAllPackageProperties(String packagename) throws RuntimeActionException;
  public String getPackageProperty(String packagename, String name) throws RuntimeActionException;
  public String getPackageAboutInfo(String packagename) throws RuntimeActionException;
  public void checkPackage(String packagename, String packageversion, String index) throws RuntimeActionException;
  public void installPackage(String packagename, String packageversion, String index) throws RuntimeActionException;
  public void removePackage(String packagename) throws RuntimeActionException;
  public void undoPackage(String packagename) throws RuntimeActionException;

  /**
   * Log text is fetched as a slice from a start position with a given length, alongside a settable
   * start value and an on/off switch for updates.
   */
  public int getLogDataLength();
  public String getLogData(int start, final int length);
  public int getLogStart();
  public void setLogStart(int start);
  public void setLogUpdates(boolean enableUpdates);

  public boolean addEventListener(RuntimeEvents listener);
  public boolean removeEventListener(RuntimeEvents listener);

  public void runAction(Runnable action);
  public void runAction(Runnable action, long delay);
  public void runAsync(Runnable action);
  public boolean isShutdown();

}
