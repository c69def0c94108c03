/*
 * Stores one timestamp per pullId in a shared preferences file; shouldPull compares it with the
 * clock and notifyPulled renews it, so callers check, pull, then notify.
 */
package be.mt.corelib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when the data with the given id was last pulled, in its own preferences file, and says
 * whether the interval has passed since. Never pulled means due; an interval of 0 is always due.
 */
public class DataPullHelper {

	private static final String PREFERENCES_NAME = "DataPullHelper.PREFERENCES";

	private final SharedPreferences mPrefs;
	private final String mKey;
	private final long mInterval;

	public DataPullHelper(Context context, String pullId, long intervalMillis) {
		mPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		mKey = "DataPullHelper.LAST_PULL." + pullId;
		mInterval = intervalMillis;
	}

	public boolean shouldPull() {
		// A missing key reads as 0, so the difference is the whole epoch time and passes any
		// ordinary interval; with a one-hour interval, a pull 30 minutes ago gives 1,800,000 <
		// 3,600,000, so it is not due.
		return System.currentTimeMillis() - mPrefs.getLong(mKey, 0) >= mInterval;
	}

	public void notifyPulled() {
		// commit writes synchronously on the calling thread, and its result is ignored.
		mPrefs.edit().putLong(mKey, System.currentTimeMillis()).commit();
	}

	/**
	 * The pull made while provisioning starts the interval like any other.
	 */
	public void notifyFirstPull() {
		notifyPulled();
	}
}
