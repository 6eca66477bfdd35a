package org.midaza;

/**
 * Thrown by Log.fatal and its forms after the message has been written.
 */
public class LogFatalException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * cause is null when no exception led to the failure.
   */
  public LogFatalException(String message, Throwable cause) {
    super(message, cause);
  }
}
