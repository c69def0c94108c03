/*
 * Checked exception that keeps the server error code as its message, along with the underlying
 * cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The server rejected the username or password hash.
 */
public class CredentialsException extends Exception {

	public CredentialsException(String code, Throwable cause) {
		super(code, cause);
	}
}
