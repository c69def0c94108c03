/*
 * Checked exception holding the server error code as its message and the cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The account is suspended.
 */
public class UserSuspendedException extends Exception {

	public UserSuspendedException(String code, Throwable cause) {
		super(code, cause);
	}
}
