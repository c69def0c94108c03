/*
 * Helpers for the call log and for end user keys.
 */
package be.mt.cherry.contacts;

import android.content.Context;
import android.provider.CallLog;

public class ContactsUtil {

	private static final String ENDUSER_PREFIX = "enduser_";

	/**
	 * The number of the last outgoing call in the call log, "" when there is none.
	 */
	public static String getLastDialedNumber(Context context) {
		return CallLog.Calls.getLastOutgoingCall(context);
	}

	/**
	 * Reads the id from an end user key such as "enduser_42", with or without an "@domain" part.
	 */
	public static long parseIdFromEnduser(String enduser) throws EnduserInvalidException {
		// Only the text before the first "@" is kept, so "enduser_42@host" and "enduser_42" both
		// give 42.
		String key = enduser.contains("@") ? enduser.substring(0, enduser.indexOf('@')) : enduser;
		if (!key.startsWith(ENDUSER_PREFIX)) {
			throw new EnduserInvalidException();
		}
		try {
			// Anything after the prefix that Long.parseLong rejects, such as "enduser_x" or
			// "enduser_", becomes EnduserInvalidException.
			return Long.parseLong(key.substring(ENDUSER_PREFIX.length()));
		} catch (NumberFormatException e) {
			throw new EnduserInvalidException();
		}
	}
}
