/*
 * Checked exception holding the server code as its message, with the original cause.
 */
package be.mt.corelib.remote.exception;

/**
 * The account has reached its number of devices.
 */
public class MaxDevicesException extends Exception {

	public MaxDevicesException(String code, Throwable cause) {
		super(code, cause);
	}
}
