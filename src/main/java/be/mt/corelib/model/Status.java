/*
 * A Jackson model of the device state and the reason code the server gives for it.
 */
package be.mt.corelib.model;

/**
 * The device status as the server reports it. The code names the reason, e.g. one of
 * StatusManager.INACTIVE_CODE.
 */
public class Status extends JacksonModel {

	public enum State {
		ACTIVE, INACTIVE, PENDING
	}

	/**
	 * Stays null when the reply has no state key.
	 */
	public State state;
	public String code;

	public State getState() {
		return state;
	}

	public String getCode() {
		return code;
	}
}
