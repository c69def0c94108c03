/*
 * Checked exception carrying the server code as its message and the cause underneath.
 */
package be.mt.corelib.remote.exception;

/**
 * The server refused the parameters of the call.
 */
public class InvalidParametersException extends Exception {

	public InvalidParametersException(String code, Throwable cause) {
		super(code, cause);
	}
}
