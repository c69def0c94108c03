/*
 * A Jackson model of a credit reply: the money left as text, plus when it expires.
 */
package be.mt.corelib.model;

public class Credit extends JacksonModel {

	/**
	 * Seconds from now.
	 */
	public int expiration_date;
	public String money_left;
}
