package org.midaza;

/**
 * Thrown by Log.error and its forms after the message has been written.
 */
public class LogErrorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * cause is null when no exception led to the error.
   */
  public LogErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
