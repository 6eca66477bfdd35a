package org.midaza;

/**
 * Thrown by a component or action that failed; the runtime reports it and carries on.
 */
public class ActionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ActionException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause, reachable through getCause.
   */
  public ActionException(String message, Throwable cause) {
    super(message, cause);
  }
}
