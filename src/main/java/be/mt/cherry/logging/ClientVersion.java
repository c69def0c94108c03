/*
 * Collects device, OS, app version and locale details, stores the locale in preferences, and
 * reports all of them to the server on a new thread. Every value is read on the caller's thread,
 * so only the network call runs on the new thread.
 */
package be.mt.cherry.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import be.mt.cherry.Global;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.helper.VersionHelper;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.Locale;

public class ClientVersion {
    public static final String KEY_CLIENT_LANGUAGE = "KEY_CLIENT_LANGUAGE";

    public static void reportAll(Context context) {
        final String platform = VersionHelper.getPlatform(context);
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Joins the platform string and the Android release with a hyphen; for example, a release
        // of 4.4 gives the platform followed by -4.4.
        final String osVersion = platform + "-" + Build.VERSION.RELEASE;
        final String appVersion = VersionHelper.getVersionName(context);
        // Joins language and country with an underscore, so nl and BE give nl_BE; a locale without
        // a country gives nl_.
        final String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        SharedPreferences prefs = Global.getPrefs(context);
        // commit writes synchronously, so the language is stored before the report thread starts.
        prefs.edit().putString(KEY_CLIENT_LANGUAGE, language).commit();

        // The values are final locals, so the anonymous Runnable can capture them.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseApplication.App.GlobalManager.reportClientVersionEx(platform, appVersion, manufacturer,
                            model, osVersion, language);
                } catch (IOException e) {
                    // A failed report is only logged, and the language saved above stays in
                    // preferences.
                    DebugLog.e("failed reporting client version", e);
                }
            }
        });
        t.start();
    }
}
