package org.midaza;

/**
 * Receives the exceptions passed to Log.reportException.
 */
public interface LogExceptionHandler {

  /**
   * When set, this replaces the log's own report of the exception.
   */
  public void handleException(Throwable ex);
}
