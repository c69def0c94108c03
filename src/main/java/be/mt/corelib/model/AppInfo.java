/*
 * Collects, once at construction, the values the servers are told about this app. The flavour and
 * account type come from resources, the version name and code from the package, and the language
 * from the default locale. All fields are final, so a later change of locale is not reflected.
 */
package be.mt.corelib.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import be.mt.cherry.R;

import java.util.Locale;

/**
 * What the servers are told about this app: flavour, version and language.
 */
public class AppInfo {

	public final String flavour;
	/**
	 * The language code, e.g. "en".
	 */
	public final String locale;
	public final String versionName;
	/**
	 * The version code as text.
	 */
	public final String versionNumber;
	/**
	 * flavour + "-" + versionName, the key of the osprey version list.
	 */
	public final String prefixedVersion;
	public final String accountType;

	public AppInfo(Context context) {
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		flavour = context.getString(R.string.config_version_flavor);
		// getLanguage drops the country: a locale nl_BE gives "nl".
		locale = Locale.getDefault().getLanguage();
		versionName = info.versionName;
		// The version code is stored as text, so 45 becomes "45".
		versionNumber = String.valueOf(info.versionCode);
		prefixedVersion = flavour + "-" + versionName;
		accountType = context.getString(R.string.config_account_type);
	}
}
