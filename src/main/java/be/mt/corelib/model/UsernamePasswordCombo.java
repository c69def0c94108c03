/*
 * A Jackson model of a username and password pair.
 */
package be.mt.corelib.model;

public class UsernamePasswordCombo extends JacksonModel {

	public String username;
	public String password;
}
