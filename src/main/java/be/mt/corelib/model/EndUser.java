/*
 * A Jackson model of an end user's numbers; it stays empty when the reply has no numbers key.
 */
package be.mt.corelib.model;

public class EndUser extends JacksonModel {

	public String[] numbers = new String[0];
}
