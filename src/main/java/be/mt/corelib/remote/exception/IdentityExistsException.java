/*
 * Checked exception carrying the server error code as its message, with the original cause kept.
 */
package be.mt.corelib.remote.exception;

/**
 * The identity already exists for this account.
 */
public class IdentityExistsException extends Exception {

	public IdentityExistsException(String code, Throwable cause) {
		super(code, cause);
	}
}
