/*
 * Wraps the app's shared preferences in named getters and setters, with each key's default fixed
 * here. The static methods read or write without an instance; the others go through the
 * SharedPreferences captured when get builds a new Settings.
 */
package be.mt.cherry.settings;

import android.content.Context;
import android.content.SharedPreferences;

import be.mt.cherry.Global;

/**
 * User settings, read from and written to the app's shared preferences (Global.getPrefs).
 */
public class Settings {

	/**
	 * Values of "integration.handoverType"; R.array.handovertypes holds the same ones.
	 */
	private static final String HANDOVER_ENABLED = "enabled";
	/**
	 * The only stored value that isHandoverDisabled treats as off; any other string, or none,
	 * means handover is on.
	 */
	private static final String HANDOVER_DISABLED = "disabled";

	/**
	 * Stored connection permission when the user has not chosen "always"
	 * (R.string.config_call_permission_always).
	 */
	private static final String PERMISSION_ASK = "ask";

	private final SharedPreferences mPrefs;

	private Settings(Context context) {
		mPrefs = Global.getPrefs(context);
	}

	public static Settings get(Context context) {
		return new Settings(context);
	}

	/**
	 * Both permission getters fall back to PERMISSION_ASK when the user never chose.
	 */
	public static String currentWifiConnectionPermission(Context context) {
		return Global.getPrefs(context).getString("voip.wificall", PERMISSION_ASK);
	}

	public static String currentGSMConnectionPermission(Context context) {
		return Global.getPrefs(context).getString("voip.gsmcall", PERMISSION_ASK);
	}

	/**
	 * commit writes before returning; its success flag is ignored.
	 */
	public static void setCurrentConnectionPermission(Context context, String key, String value) {
		Global.getPrefs(context).edit().putString(key, value).commit();
	}

	public String getDefaultHandoverValue() {
		return HANDOVER_ENABLED;
	}

	public boolean isHandoverDisabled() {
		return HANDOVER_DISABLED.equals(mPrefs.getString("integration.handoverType", getDefaultHandoverValue()));
	}

	/**
	 * Defaults to true, like the incoming VoIP and call rating switches below, so these features
	 * are on until turned off.
	 */
	public boolean isStartOnBootEnabled() {
		return mPrefs.getBoolean("integration.startonboot", true);
	}

	public boolean isIncomingVoipEnabled() {
		return mPrefs.getBoolean("integration.allowIncomingVoip", true);
	}

	public boolean isCallRatingEnabled() {
		return mPrefs.getBoolean("integration.showcallrating", true);
	}

	/**
	 * The ringtone URI chosen in the "ringtone" preference, or null for the default ringtone.
	 */
	public String getRingtone() {
		return mPrefs.getString("ringtone", null);
	}

	/**
	 * Mobile data is used for calls only when the user allowed it; by default calls need Wi-Fi.
	 */
	public boolean use3GForCalls() {
		return mPrefs.getBoolean("callsettings.use3g", false);
	}

	public boolean useEdgeForCalls() {
		return mPrefs.getBoolean("callsettings.useedge", false);
	}

	/**
	 * Same key as setTurnDisabled and as the TURN check in AccessPointConfigurationManager;
	 * setTurnEnabled(false) equals setTurnDisabled(true).
	 */
	public void setTurnEnabled(boolean enabled) {
		mPrefs.edit().putBoolean("security.useturn", enabled).commit();
	}

	public void setTurnDisabled(boolean disabled) {
		mPrefs.edit().putBoolean("security.useturn", !disabled).commit();
	}
}
