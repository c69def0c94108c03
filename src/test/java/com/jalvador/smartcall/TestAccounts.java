package com.jalvador.smartcall;

import android.content.Context;

import be.mt.cherry.Global;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.UsernamePasswordCombo;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.jalvador.smartcall.remote.jsonrpc.VirginApiProviderRPC;

import org.robolectric.util.ReflectionHelpers;

/**
 * A signed-in state as the app stores it, against the stand-in backend (started by the caller): the API
 * servers, credentials the backend issued for a fixed line, and the SIP and TURN server lists.
 */
public final class TestAccounts {

	public static final String FIXED = "02012345678";

	private TestAccounts() {
	}

	/** The app's database helper is process-wide, as on a device: a test starts on a new, empty database. */
	public static void resetDatabase() {
		if (ReflectionHelpers.getStaticField(DatabaseAccess.class, "mHelper") != null) {
			OpenHelperManager.releaseHelper();
			ReflectionHelpers.setStaticField(DatabaseAccess.class, "mHelper", null);
		}
	}

	public static void signIn(Context context) throws Exception {
		OspreyProvider osprey = App.Data.getListProvider(OspreyProvider.class);
		osprey.onProvisioning(null);
		UsernamePasswordCombo combo = new VirginApiProviderRPC(context, App.AppInfo.versionName, osprey).getVirginApi()
				.requestCredentials(FIXED, "device-1");
		Global.getPrefs(context).edit().putBoolean("SupportAuthManager.PREFERENCE_INITIAL_STATE", false)
				.putString("account.user", combo.username).putString("account.pass", combo.password).commit();
		App.Data.getListProvider(SpearProvider.class).refresh();
		App.Data.getListProvider(SonarProvider.class).refresh();
	}
}
