/*
 * Holds the preference keys for the stored account user, password and id, and opens the private
 * preferences file named after the package plus _preferences.
 */
package be.mt.cherry;

import android.content.Context;
import android.content.SharedPreferences;

public class Global {

	public static final String PREF_USER = "account.user";
	public static final String PREF_PASS = "account.pass";
	public static final String PREF_EU_ID = "account.euid";
	
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}
	
}
