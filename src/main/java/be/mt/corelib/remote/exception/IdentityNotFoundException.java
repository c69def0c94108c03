/*
 * Checked exception holding the server error code as its message and the original cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The identity is not known for this account.
 */
public class IdentityNotFoundException extends Exception {

	public IdentityNotFoundException(String code, Throwable cause) {
		super(code, cause);
	}
}
