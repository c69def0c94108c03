/*
 * Tests the ways a signed-in account is signed out or refused: a logout intent sent to the running
 * main screen, status checks that show dialogs for the server's account state, and a pending
 * user's call authorization. Each test resets Backend and the dialog shadows, signs in, then edits
 * the account's state and code in Backend to drive the next check. awaitDialog remembers the last
 * dialog in shown, so consecutive waits see only new ones.
 */
package com.jalvador.smartcall.provisioning;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.manager.CallAuthorizationManager;
import be.mt.corelib.provisioning.ProvisioningException;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.activity.MainActivity;
import com.jalvador.smartcall.activity.PreferencesActivity;
import com.jalvador.smartcall.provisioning.activity.LoginActivity;
import com.jalvador.smartcall.provisioning.activity.WelcomeActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The dialog awaitDialog last returned; null at the start of each test, since JUnit makes a
	 * new instance per test.
	 */
	private AlertDialog shown;

	@Rule
	public final Screens screens = new Screens();

	@Before
	public void setUp() throws Exception {
		TestAccounts.freshBackend();
		// Clears the latest dialog Robolectric keeps, so one from an earlier test is not taken as
		// new.
		ShadowDialog.reset();
	}

	@AfterClass
	public static void stopBackend() {
		// Backend is left running between tests and stopped once after the class.
		Backend.stop();
	}

	@Test
	public void logoutIntentReachesTheRunningMainScreenAndSignsOut() throws Exception {
		TestAccounts.signInAndVerify();
		// The shared code asks its own MainActivity to log out; the manifest routes that to the single main screen.
		Intent logout = new Intent(app, be.mt.cherry.activities.MainActivity.class).putExtra("extra_logout", true)
				.putExtra("subscriber_user_disabled", true);
		ActivityInfo target = app.getPackageManager().resolveActivity(logout, 0).activityInfo;
		// A non-null targetActivity means the intent resolved through an alias to this app's
		// MainActivity, and singleTask delivers it to the running instance.
		assertEquals(MainActivity.class.getName(), target.targetActivity);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);

		ActivityController<MainActivity> main = screens.open(MainActivity.class, null);
		// newIntent hands the logout to the already-open instance, which finishes.
		main.newIntent(logout);
		assertTrue(main.get().isFinishing());
		assertSignedOut();

		// The sign-in screen first says the account was disabled, then opens the login.
		WelcomeActivity welcome = screens.start(WelcomeActivity.class, shadowOf(app).getNextStartedActivity());
		// Nothing more is started until the disabled dialog is confirmed.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		((CherryDialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("WelcomeActivity.FRAGMENT_DISABLED"))
				.getPositiveButton().performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statusCheckOnTheMainScreenShowsSuspendedThenLogsOutADisabledAccount() throws Exception {
		TestAccounts.signInAndVerify();
		// An inactive, suspended account makes the next status check show the 518 message.
		// Confirming it keeps the main screen open, and quickCheck returning normally shows that
		// the user is still signed in.
		Backend.account(TestAccounts.FIXED).put("state", "INACTIVE").put("code", "SUSPENDED");
		MainActivity main = screens.start(MainActivity.class);
		AlertDialog dialog = awaitDialog(R.string.sip_status_518);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(main.isFinishing());
		App.ProvisioningManager.quickCheck();

		// With DEVICE_DISABLED, the check signs out instead: the screen finishes and the welcome
		// intent carries subscriber_user_disabled.
		Backend.account(TestAccounts.FIXED).put("code", "DEVICE_DISABLED");
		main = screens.start(MainActivity.class);
		awaitDialog(R.string.subscriber_user_disabled).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		Intent welcome = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(welcome.getBooleanExtra("subscriber_user_disabled", false));
		assertSignedOut();
	}

	@Test
	public void pendingDeviceInSettingsGetsItsDialog() throws Exception {
		TestAccounts.signInAndVerify();
		Backend.account(TestAccounts.FIXED).put("state", "PENDING").put("code", "DEVICE_PENDING");
		// The settings screen runs the same status check and shows the pending dialog.
		screens.start(PreferencesActivity.class);
		awaitDialog(R.string.sip_status_517);
	}

	@Test
	public void aPendingEndUserIsRefusedAsPending() throws Exception {
		TestAccounts.signInAndVerify();
		Backend.account(TestAccounts.FIXED).put("code", "PENDING");
		// first is the decision half of the returned pair.
		assertEquals(CallAuthorizationManager.Decision.ENDUSER_STATUS_PENDING,
				App.CallAuthorizationManager.getAuthorizationResponseDecision("02071234567").first);
	}

	/** Waits for the next dialog (not the one shown before) and checks its message. */
	private AlertDialog awaitDialog(int message) throws Exception {
		// The latest dialog stays set after it closes, so comparing with shown skips the one
		// already handled.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != shown);
		shown = ShadowAlertDialog.getLatestAlertDialog();
		// The message is a CharSequence, so it is compared as a string.
		assertEquals(app.getString(message), shadowOf(shown).getMessage().toString());
		return shown;
	}

	private static void assertSignedOut() {
		try {
			App.ProvisioningManager.quickCheck();
			fail("still signed in");
		} catch (ProvisioningException expected) {
		}
	}
}
