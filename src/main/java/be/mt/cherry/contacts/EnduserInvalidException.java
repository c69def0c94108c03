/*
 * Checked exception thrown when an end user key cannot be parsed.
 */
package be.mt.cherry.contacts;

/**
 * An end user id that is missing or cannot be read.
 */
public class EnduserInvalidException extends Exception {

	private static final long serialVersionUID = 1L;

	public EnduserInvalidException() {
	}
}
