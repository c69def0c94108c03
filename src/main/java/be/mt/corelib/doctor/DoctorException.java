/*
 * Has only the default constructor, so its own message is null.
 */
package be.mt.corelib.doctor;

/**
 * Thrown by a troubleshooter test that failed; the test's getMessage() says why.
 */
public class DoctorException extends Exception {

	private static final long serialVersionUID = 1L;
}
