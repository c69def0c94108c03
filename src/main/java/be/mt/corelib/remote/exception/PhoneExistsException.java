/*
 * Checked exception for a duplicate phone number, holding the server code and the cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The phone number is already registered.
 */
public class PhoneExistsException extends Exception {

	public PhoneExistsException(String code, Throwable cause) {
		super(code, cause);
	}
}
