/*
 * Checked exception carrying the server error code as its message and the cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The fixed-line number is not accepted.
 */
public class WrongFixedCliException extends Exception {

	public WrongFixedCliException(String code, Throwable cause) {
		super(code, cause);
	}
}
