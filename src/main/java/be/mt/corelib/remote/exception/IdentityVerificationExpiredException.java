/*
 * Checked exception whose message is the server error code and whose cause is the failure that
 * triggered it.
 */
package be.mt.corelib.remote.exception;

/**
 * The verification code has expired.
 */
public class IdentityVerificationExpiredException extends Exception {

	public IdentityVerificationExpiredException(String code, Throwable cause) {
		super(code, cause);
	}
}
