package org.midaza;

/**
 * A component that other components ask for by its class name; it runs in a context of its own.
 */
public interface Service {

  /**
   * Context.getService casts this to the type the caller asks for.
   */
  public Object getService();
  public String getComponentName();
  public String getContextName();
}
