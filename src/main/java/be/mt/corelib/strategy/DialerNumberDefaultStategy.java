/*
 * Every input, null included, gets DEFAULT, so the SPECIAL state is never used.
 */
package be.mt.corelib.strategy;

/**
 * No number is special.
 */
public class DialerNumberDefaultStategy implements DialerNumberStategy {

	@Override
	public TextState manage(String number) {
		return TextState.DEFAULT;
	}
}
