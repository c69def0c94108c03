/*
 * Checked exception for a duplicate e-mail, carrying the server code as its message and the cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The e-mail address is already registered.
 */
public class EmailExistsException extends Exception {

	public EmailExistsException(String code, Throwable cause) {
		super(code, cause);
	}
}
