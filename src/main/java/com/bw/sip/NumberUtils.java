/*
 * Each call creates a fresh PhoneNumber or calls NumberFormater once, and no state is kept between
 * calls.
 */
package com.bw.sip;

import android.content.Context;

import be.mt.corelib.model.PhoneNumber;
import be.mt.corelib.util.NumberFormater;

/**
 * Static number helpers. The rules live in NumberFormater and PhoneNumber; this class only
 * forwards to them.
 */
public class NumberUtils {

	/**
	 * E.164 form for the SIM's country, e.g. "0470 12 34 56" on a Belgian SIM gives
	 * "+32470123456". Numbers under 7 characters and unparseable ones come back without separators.
	 */
	public static String normalizeNumber(String number, Context context) {
		return NumberFormater.formatForCalling(number, context);
	}

	/**
	 * True when the number has the SIM's country code. A null or unparseable number is not local.
	 */
	public static boolean isLocalNumber(String number, Context context) {
		// A new PhoneNumber is built on every call; nothing is cached.
		return new PhoneNumber(number).isLocalNumber(context);
	}

	/**
	 * Checked against the destination whitelist and blacklist.
	 */
	public static boolean isNumberLegalToCall(Context context, String number) {
		// Context comes first here, unlike the argument order of the other two methods.
		return new PhoneNumber(number).isLegalToCall(context);
	}
}
