/*
 * Reads feature switches from boolean resources, so the resource values of each build decide them.
 */
package be.mt.corelib.helper;

import android.content.Context;

import be.mt.cherry.R;

/**
 * Feature switches read from the configuration resources.
 */
public class ConfigHelper {

	/**
	 * Whether the main screen shows the pre-call voice quality indicator.
	 */
	public static boolean hasPreCallVQI(Context context) {
		return context.getResources().getBoolean(R.bool.config_feature_vqi_precall_visible);
	}
}
