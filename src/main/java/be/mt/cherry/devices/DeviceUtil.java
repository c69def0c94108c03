/*
 * Provides a stable device id for the app.
 */
package be.mt.cherry.devices;

import android.content.Context;
import android.provider.Settings;

import be.mt.cherry.Global;

import java.util.UUID;

public class DeviceUtil {

	private static final String PREF_DEVICE_ID = "device.uid";

	/**
	 * The platform's ANDROID_ID; devices without one get a random id, kept for later calls.
	 */
	public static String getUniqueDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = Global.getPrefs(context).getString(PREF_DEVICE_ID, null);
			if (id == null) {
				// Generated only when neither the platform nor the prefs hold an id, then stored
				// so later calls return the same value.
				id = UUID.randomUUID().toString();
				Global.getPrefs(context).edit().putString(PREF_DEVICE_ID, id).commit();
			}
		}
		return id;
	}
}
