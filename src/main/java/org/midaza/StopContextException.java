package org.midaza;

/**
 * Thrown by a component to stop its context normally.
 */
public class StopContextException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * ContextImpl.start stops the context, then passes this on.
   */
  public StopContextException(String message) {
    super(message);
  }
}
