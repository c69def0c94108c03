/*
 * Checked exception holding the server error code as its message, plus the cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The server reported a technical error.
 */
public class TechErrorException extends Exception {

	public TechErrorException(String code, Throwable cause) {
		super(code, cause);
	}
}
