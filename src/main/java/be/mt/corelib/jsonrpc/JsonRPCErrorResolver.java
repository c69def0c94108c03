/*
 * Finds the first ERROR_ code in a server message, lower-cases it with Locale.US and looks it up
 * by name as a string resource. When there is no code or no such resource, it falls back to
 * error_unknown.
 */
package be.mt.corelib.jsonrpc;

import android.content.Context;

import be.mt.cherry.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a JSON-RPC error message into text for the user: the ERROR_ code in it is looked up as
 * the string resource of the same name in lower case (ERROR_NO_ACTIVE_PLAN → error_no_active_plan).
 */
public class JsonRPCErrorResolver {

	/**
	 * Only upper-case letters and underscores match, so in "ERROR_NO_PLAN2 x" the match stops at
	 * "ERROR_NO_PLAN".
	 */
	private static final Pattern ERROR_CODE = Pattern.compile("ERROR_[A-Z_]+");

	protected Context context;

	public JsonRPCErrorResolver(Context context) {
		this.context = context;
	}

	public String translateErrorMessage(String rawMessage) {
		return translateErrorMessage(rawMessage, true);
	}

	/**
	 * With parse false the message is taken as the code itself.
	 */
	public String translateErrorMessage(String message, boolean parse) {
		// A null message skips parsing, and the null code then leads straight to error_unknown.
		String code = (parse && message != null) ? parseErrorMessage(message) : message;
		int id = 0;
		if (code != null) {
			id = context.getResources().getIdentifier(code.toLowerCase(Locale.US), "string", context.getPackageName());
		}
		return context.getString(id != 0 ? id : R.string.error_unknown);
	}

	/**
	 * Returns the ERROR_ code found in the message, or null if it holds none.
	 */
	protected String parseErrorMessage(String rawMessage) {
		Matcher matcher = ERROR_CODE.matcher(rawMessage);
		return matcher.find() ? matcher.group() : null;
	}
}
