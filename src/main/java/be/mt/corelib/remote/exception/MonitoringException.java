/*
 * Checked exception holding only a message, with no code or cause.
 */
package be.mt.corelib.remote.exception;

/**
 * Carries call monitoring data to the crash reporter.
 */
public class MonitoringException extends Exception {

	public MonitoringException(String message) {
		super(message);
	}
}
