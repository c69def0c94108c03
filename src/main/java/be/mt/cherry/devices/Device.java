/*
 * Detects device quirks from the build's manufacturer string, compared without regard to case,
 * together with whether a given launcher package is installed. It also reports whether the device
 * has telephony.
 */
package be.mt.cherry.devices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device quirks, told apart by maker and launcher.
 */
public class Device {

	private static final String TOUCHWIZ_LAUNCHER = "com.sec.android.app.launcher";
	private static final String SENSE_LAUNCHER = "com.htc.launcher";

	/**
	 * Samsung TouchWiz keeps its own call log rows, marked by a logtype column.
	 */
	public static boolean hasTouchWiz(Context context) {
		// Both tests must pass; the manufacturer alone is not enough without that launcher
		// installed.
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && isInstalled(context, TOUCHWIZ_LAUNCHER);
	}

	/**
	 * HTC Sense handles outgoing call broadcasts its own way.
	 */
	public static boolean needsSenseCallReceiverFix(Context context) {
		return "htc".equalsIgnoreCase(Build.MANUFACTURER) && isInstalled(context, SENSE_LAUNCHER);
	}

	/**
	 * False on devices that cannot place GSM calls (tablets, Wi-Fi only).
	 */
	public static boolean hasTelephonyStack(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * becomes false.
	 */
	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
