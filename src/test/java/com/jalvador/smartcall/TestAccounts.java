/*
 * Puts the app into a signed-in state against Backend and waits for its asynchronous work.
 * freshBackend and resetDatabase bring the server and the local database back to a known start.
 * signIn asks Backend for credentials through the app's RPC client, stores them in the preferences
 * and refreshes the server lists. signInAndVerify follows the user's path instead and answers
 * verification with the SMS code Backend recorded. await lets the main looper run until a test's
 * condition holds.
 */
package com.jalvador.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import be.mt.cherry.Global;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.UsernamePasswordCombo;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.jalvador.smartcall.provisioning.VirginProvisioningManager;
import com.jalvador.smartcall.provisioning.check.VirginVerificationCheck;
import com.jalvador.smartcall.remote.jsonrpc.VirginApiProviderRPC;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.util.ReflectionHelpers;

import standin.backend.Backend;

/**
 * A signed-in state as the app stores it, against the stand-in backend (freshBackend): the API
 * servers, credentials the backend issued for a fixed line, and the SIP and TURN server lists.
 */
public final class TestAccounts {

	/** The stand-in backend's active account whose number is not yet verified. */
	public static final String FIXED = "02012345678";

	private TestAccounts() {
	}

	/** The stand-in backend running on its default port, with its peers, holding only its seed data (as each test starts). */
	public static void freshBackend() throws IOException {
		Backend.start(Backend.DEFAULT_PORT);
		Backend.reset();
	}

	/** The app's database helper is process-wide, as on a device: a test starts on a new, empty database. */
	public static void resetDatabase() {
		// Acts only when a helper exists: it is released and the static field set to null, so the
		// next use finds none left from an earlier test.
		if (ReflectionHelpers.getStaticField(DatabaseAccess.class, "mHelper") != null) {
			OpenHelperManager.releaseHelper();
			ReflectionHelpers.setStaticField(DatabaseAccess.class, "mHelper", null);
		}
	}

	public static void signIn(Context context) throws Exception {
		signIn(context, FIXED);
	}

	/** Signed in with the backend's account of the given fixed line. */
	public static void signIn(Context context, String fixed) throws Exception {
		OspreyProvider osprey = App.Data.getListProvider(OspreyProvider.class);
		// osprey is passed to the RPC client below, so its provisioning runs before the client is
		// built.
		osprey.onProvisioning(null);
		UsernamePasswordCombo combo = new VirginApiProviderRPC(context, App.AppInfo.versionName, osprey).getVirginApi()
				.requestCredentials(fixed, "device-1");
		// commit writes at once, not in the background, so the account values and the cleared
		// initial-state flag are in place before the refreshes below run.
		Global.getPrefs(context).edit().putBoolean("SupportAuthManager.PREFERENCE_INITIAL_STATE", false)
				.putString("account.user", combo.username).putString("account.pass", combo.password).commit();
		// Both list refreshes run only after the credentials are stored.
		App.Data.getListProvider(SpearProvider.class).refresh();
		App.Data.getListProvider(SonarProvider.class).refresh();
	}

	/**
	 * Signs in as the user does, through the app's own sign-in path: the fixed line
	 * (VirginProvisioningManager.updateFixedPhone, which runs every provisionable), then the SMS code the backend
	 * sent (VirginVerificationCheck.verifyCode). Returns the screen that follows (ValidationActivity).
	 */
	public static Intent signInAndVerify(String fixedLine) throws Exception {
		VirginProvisioningManager manager = (VirginProvisioningManager) App.ProvisioningManager;
		try {
			// A fixed line that needs no verification returns its next intent directly.
			return manager.updateFixedPhone(fixedLine);
		} catch (VirginVerificationCheck.VerificationException e) {
			// A VerificationException leads to verifyCode with the last SMS code Backend holds for
			// this line, and that intent is returned instead.
			return manager.getCheck(VirginVerificationCheck.class).verifyCode(manager, Backend.lastSmsCode(fixedLine));
		}
	}

	public static Intent signInAndVerify() throws Exception {
		return signInAndVerify(FIXED);
	}

	/**
	 * Runs the main looper until done holds, so the app's AsyncTasks, the call thread and the stand-in stack can finish and
	 * post their results, then once more for what the last of them posted (60 s at most).
	 */
	public static void await(Callable<Boolean> done) throws Exception {
		// done is checked before each pass, so a condition that already holds costs no idle.
		// Otherwise the main looper is drained every 10 ms until done holds or 60000 ms pass.
		for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				// Fails the test instead of letting it hang.
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
