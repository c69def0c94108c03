/*
 * Every overload ends in the private log method. Debug and info overloads first check sVerbose,
 * which initialize sets from the debuggable flag, while warnings and errors are always written.
 */
package be.mt.corelib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Static logcat wrapper. The category is the logcat tag. It never throws, so it is safe in static
 * initializers and on plain JVMs where logcat is missing.
 */
public class DebugLog {

	public static final String CATEGORY_DEFAULT = "Default";
	public static final String CATEGORY_CALL = "Call";
	public static final String CATEGORY_CALLACTIVITY = "CallActivity";
	public static final String CATEGORY_CALLSERVICE = "CallService";
	public static final String CATEGORY_MAINACTIVITY = "MainActivity";
	public static final String CATEGORY_NATIVESIP = "NativeSip";
	public static final String CATEGORY_TESTING = "Testing";

	/**
	 * Enum overloads use the value's name as the tag, e.g. PRESENCING logs under tag "PRESENCING".
	 */
	public enum LogCategory {
		PRESENCING, XMPP, CallActivity, Main, Handover
	}

	// Debug and info lines are written until initialize finds a release (non-debuggable) build.
	private static boolean sVerbose = true;

	public static void initialize(Context context) {
		try {
			sVerbose = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (RuntimeException e) {
			sVerbose = true;
		}
	}

	public static void i(String msg) {
		i(CATEGORY_DEFAULT, msg);
	}

	public static void i(String category, String msg) {
		if (sVerbose) log(Log.INFO, category, msg, null);
	}

	public static void i(LogCategory category, String msg) {
		i(String.valueOf(category), msg);
	}

	/**
	 * Unlike the e overloads, the only debug overload with a throwable takes no category and
	 * always uses the Default tag.
	 */
	public static void d(String msg, Throwable tr) {
		if (sVerbose) log(Log.DEBUG, CATEGORY_DEFAULT, msg, tr);
	}

	public static void d(String category, String msg) {
		if (sVerbose) log(Log.DEBUG, category, msg, null);
	}

	public static void d(LogCategory category, String msg) {
		d(String.valueOf(category), msg);
	}

	public static void w(String msg) {
		w(CATEGORY_DEFAULT, msg);
	}

	public static void w(String category, String msg) {
		log(Log.WARN, category, msg, null);
	}

	public static void e(String msg) {
		e(CATEGORY_DEFAULT, msg, null);
	}

	public static void e(String msg, Throwable tr) {
		e(CATEGORY_DEFAULT, msg, tr);
	}

	public static void e(String category, String msg) {
		e(category, msg, null);
	}

	public static void e(String category, String msg, Throwable tr) {
		log(Log.ERROR, category, msg, tr);
	}

	private static void log(int priority, String tag, String msg, Throwable tr) {
		// Both catches drop the failure with no retry or fallback, so a lost line leaves no trace.
		try {
			// A throwable adds a newline and its stack trace after the message; without one,
			// String.valueOf turns a null message into "null".
			Log.println(priority, tag, tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr));
		} catch (RuntimeException e) {
			// logging must never break the caller
		} catch (LinkageError e) {
			// no logcat here (plain JVM)
		}
	}
}
