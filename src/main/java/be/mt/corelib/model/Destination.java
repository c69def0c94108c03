/*
 * A Jackson model of allowed and blacklisted number prefixes; both stay empty arrays when their
 * keys are missing.
 */
package be.mt.corelib.model;

/**
 * Number prefixes that may and may not be called.
 */
public class Destination extends JacksonModel {

	public int[] destinations = new int[0];
	public int[] blacklisted_destinations = new int[0];
}
