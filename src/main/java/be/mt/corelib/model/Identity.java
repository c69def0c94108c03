/*
 * A plain type and value pair for one identity, built for example by ServiceIdentity.
 */
package be.mt.corelib.model;

public class Identity {

	/**
	 * e.g. "TEL".
	 */
	public String type;
	public String value;

	public Identity(String type, String value) {
		this.type = type;
		this.value = value;
	}
}
