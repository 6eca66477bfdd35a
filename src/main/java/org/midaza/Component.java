package org.midaza;

/**
 * A part of the runtime that a context creates, initialises, starts and stops.
 */
public interface Component {

  /**
   * Called when the component is added to a context, before start.
   */
  public void init(Log log, Context context);
  public void start();
  public void stop();
}
