/*
 * Gathers diagnostics for one call. update() reads the two call counters from the default shared
 * preferences and the type name of the active network. toLogcat writes these, with the device and
 * Android version, to the log and returns the text. Call update() before toLogcat, or the counters
 * show 0 and the network shows null.
 */
package be.mt.corelib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Device, network and call-count figures sent along with a call's SIP call id.
 */
public class MonitoringData {

	/**
	 * Default-preference int keys: calls started, and calls that got connected.
	 */
	public static final String PREF_CALL_COUNT_ALL = "MonitoringData.PREF_CALL_COUNT_ALL";
	public static final String PREF_CALL_COUNT_CONNECTED = "MonitoringData.PREF_CALL_COUNT_CONNECTED";

	private final Context mContext;
	private String mSipCallId;
	private int mCallCountAll;
	private int mCallCountConnected;
	private String mNetworkType;

	public MonitoringData(Context context, String sipCallId) {
		mContext = context;
		mSipCallId = sipCallId;
	}

	/**
	 * The id can change after construction; toLogcat prints whatever was set last.
	 */
	public void setSipCallId(String sipCallId) {
		mSipCallId = sipCallId;
	}

	public void update() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Counters missing from the preferences read as 0.
		mCallCountAll = prefs.getInt(PREF_CALL_COUNT_ALL, 0);
		mCallCountConnected = prefs.getInt(PREF_CALL_COUNT_CONNECTED, 0);
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which is reported as
		// "none"; otherwise the value is a type name such as "WIFI" or "MOBILE".
		mNetworkType = info == null ? "none" : info.getTypeName();
	}

	/**
	 * Logs the figures under the given tag and returns the same text.
	 */
	public String toLogcat(String category) {
		String text = "sipCallId: " + mSipCallId
				+ "\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nandroid: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
				+ "\nnetwork: " + mNetworkType
				+ "\ncalls: " + mCallCountAll
				+ "\nconnected calls: " + mCallCountConnected;
		Log.i(category, text);
		return text;
	}
}
