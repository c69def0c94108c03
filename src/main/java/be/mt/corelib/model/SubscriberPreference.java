/*
 * A Jackson model of one subscriber preference flag.
 */
package be.mt.corelib.model;

public class SubscriberPreference extends JacksonModel {

	/**
	 * True hides the caller id.
	 */
	public boolean privacybit;
}
