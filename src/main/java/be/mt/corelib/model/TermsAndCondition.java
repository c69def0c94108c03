/*
 * A Jackson model of the terms text and the server timestamp of that copy.
 */
package be.mt.corelib.model;

public class TermsAndCondition extends JacksonModel {

	/**
	 * The terms as HTML.
	 */
	public String terms;
	public long timestamp;
}
