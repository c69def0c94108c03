/*
 * Static helpers for this client's identity. The version name and code come from the
 * PackageManager entry of the app's own package, the flavour comes from a string resource, and the
 * platform is a fixed name. getDisplayVersion joins the name and the code.
 */
package be.mt.corelib.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import be.mt.cherry.R;

/**
 * Version, flavour and platform of this client, as shown to the user and sent to the servers.
 */
public class VersionHelper {

	public static final String PLATFORM = "android";

	/**
	 * The context is not used; the result is always PLATFORM.
	 */
	public static String getPlatform(Context context) {
		return PLATFORM;
	}

	public static String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	/**
	 * The version name with the build number, e.g. "1.2.3 (45)".
	 */
	public static String getDisplayVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info.versionName + " (" + info.versionCode + ")";
	}

	public static String getAppFlavour(Context context) {
		return context.getString(R.string.config_version_flavor);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flag 0 asks only for the basic PackageInfo, which is enough for versionName and
			// versionCode.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// our own package is always installed
			throw new RuntimeException(e);
		}
	}
}
