package org.midaza.core;

/**
 * Thrown when a context is asked to start or stop while the JVM is shutting down.
 */
public class ShutdownException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so start and stop need not declare it.
	 */
	public ShutdownException(String message) {
		super(message);
	}
}
