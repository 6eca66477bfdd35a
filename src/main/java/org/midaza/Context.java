/*
 * Contract through which a component works with the context that hosts it. Components can be
 * registered, started, stopped and removed, and their errors and fatal failures are carried
 * through it. It also gives names, services and properties, and reports whether the context is
 * stopping or shut down. Most calls take the calling Component as an argument.
 */
package org.midaza;

import java.util.ArrayList;

public interface Context {

  public void addComponent(Component component);
  public void startComponent(Component component);
  public void stopComponent(Component component);
  public void removeComponent(Component component);
  public void componentError(Component component, Throwable cause);
  public void reportComponentError(Component component, Throwable cause);
  public void componentFatal(Component component, Throwable cause);
  public void reportComponentFatal(Component component, Throwable cause);
  public String getComponentName(Component component);
  public String getName();
  public boolean isStopping();
  public boolean isShutdown();
  /**
   * Looks up a service by name, typed to the requested result class.
   */
  public <T> T getService(String name, Class<T> resultType);
  /**
   * The second overload adds an Object array and a Class array to the parameter list and the
   * service type.
   */
  public Component createComponent(ArrayList<String> params, Class<?> serviceType);
  public Component createComponent(ArrayList<String> params, Class<?> serviceType, Object args[], Class argtypes[]);

  public String getProperty(String name, Component component);
  /**
   * setProperty and saveProperty return a String, while their local variants return nothing;
   * getSystemProperty takes no component at all.
   */
  public String setProperty(String name, String value, Component component);
  public void setLocalProperty(String name, String value, Component component);
  public String saveProperty(String name, String value, Component component);
  public void saveLocalProperty(String name, String value, Component component);
  public String getSystemProperty(String name);

  public void addEventListener(RuntimeEvents listener);

  public void setServiceError(LogErrorException error);
  public LogErrorException getServiceError(String name);
  public String getLaunchError();
  public void restartService(String name);

  /**
   * Object-valued properties sit beside the string-valued ones above, keyed the same way by name
   * and component.
   */
  public Object getPropertyObject(String name, Component component);
  public void setPropertyObject(String name, Object value, Component component);
}
