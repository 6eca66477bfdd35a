/*
 * Callbacks a listener receives from the runtime: being attached and detached, startup completion
 * and exit, log growth, and lifecycle steps of each context and each component. Components are
 * identified by context, name and type strings. listenerAdded comes in a RuntimeActions form and a
 * RuntimeProxy form, the two interfaces that offer addEventListener.
 */
package org.midaza;

public interface RuntimeEvents {

  public void listenerAdded(RuntimeActions actions);
  public void listenerAdded(RuntimeProxy proxy);
  public void listenerRemoved();

  public void startupComplete();
  public void runtimeExit();

  public void logUpdate(int size);
  public void logUpdateStart(int size);

  public void contextStarting(String context);
  public void contextRunning(String context);
  public void contextStopping(String context);
  public void contextStopped(String context);
  public void contextFailed(String context);

  public void componentStarting(String context, String component, String type);
  public void componentRunning(String context, String component, String type);
  public void componentStopping(String context, String component, String type);
  public void componentStopped(String context, String component, String type);
  public void componentFailed(String context, String component, String type);
  public void componentError(String context, String component, String type);
  public void componentRemoved(String context, String component, String type);
}
