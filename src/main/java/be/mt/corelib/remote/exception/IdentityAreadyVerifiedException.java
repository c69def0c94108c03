/*
 * Checked exception whose message is the server error code and whose cause is the original
 * failure.
 */
package be.mt.corelib.remote.exception;

/**
 * The identity or number is already verified.
 */
public class IdentityAreadyVerifiedException extends Exception {

	public IdentityAreadyVerifiedException(String code, Throwable cause) {
		super(code, cause);
	}
}
