/*
 * Checked exception carrying the server code as its message and the cause underneath.
 */
package be.mt.corelib.remote.exception;

/**
 * The server does not support the request.
 */
public class NotSupportedException extends Exception {

	public NotSupportedException(String code, Throwable cause) {
		super(code, cause);
	}
}
