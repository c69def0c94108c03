/*
 * One method maps the number typed so far to DEFAULT or SPECIAL.
 */
package be.mt.corelib.strategy;

/**
 * Tells the dialer how to colour the number being typed.
 */
public interface DialerNumberStategy {

	enum TextState {
		DEFAULT, SPECIAL
	}

	TextState manage(String number);
}
