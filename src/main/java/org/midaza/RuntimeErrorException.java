package org.midaza;

/**
 * Failure of a runtime call, with a numeric code.
 */
public class RuntimeErrorException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Fixed at construction, beside the message.
   */
  private final int code;

  public RuntimeErrorException(String message, int code) {
    super(message);
    this.code = code;
  }

  public RuntimeErrorException(String message, Throwable cause, int code) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
