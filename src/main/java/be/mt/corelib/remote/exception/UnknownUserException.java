/*
 * Checked exception carrying the server error code as its message, plus the cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The server does not know the user.
 */
public class UnknownUserException extends Exception {

	public UnknownUserException(String code, Throwable cause) {
		super(code, cause);
	}
}
