/*
 * Reaches the shared library's code, change-number, terms and upgrade screens the way the app
 * does: a provisioning step is made to throw, and the intent carried by its exception is used to
 * build the screen with Robolectric. `setUp` builds a VirginApiProviderRPC over the app's Osprey
 * server list and a VirginAuthManager on top of it, and the checks created in the tests share
 * both. `codeScreen` opens the SMS code screen after `updateFixedPhone` has thrown its
 * VerificationException. Each test then works the screen and reads the next started screen, the
 * result or the Backend's state.
 */
package com.jalvador.smartcall.provisioning;

import static com.jalvador.smartcall.TestAccounts.await;
import static com.jalvador.smartcall.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.dao.provider.TermsAndConditionProvider;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.activity.ChangeNumberVerificationActivity;
import be.mt.corelib.provisioning.activity.SimpleVerificationCodeActivity;
import be.mt.corelib.provisioning.activity.VersionDeprecatedActivity;
import be.mt.corelib.provisioning.check.ChangeNumberCheck;
import be.mt.corelib.provisioning.check.TermsAndConditionsCheck;
import be.mt.corelib.util.DialogFragmentUtil;

import com.android.internal.telephony.GsmAlphabet;
import com.jalvador.smartcall.R;
import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.activity.LicenseAgreementActivity;
import com.jalvador.smartcall.activity.ValidationActivity;
import com.jalvador.smartcall.auth.VirginAuthManager;
import com.jalvador.smartcall.provisioning.check.VirginVerificationCheck;
import com.jalvador.smartcall.remote.jsonrpc.VirginApiProviderRPC;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

/** The verification, terms and upgrade screens of the shared code, which this app does not register but can reach. */
@RunWith(RobolectricTestRunner.class)
public class VerificationScreensTest {

	/**
	 * Activity starts from every screen are read from this application by `assertNext`.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private VirginApiProviderRPC remote;
	private AuthManager auth;

	@Before
	public void setUp() throws Exception {
		TestAccounts.freshBackend();
		// Rebuilt after `freshBackend` in every test; the OspreyProvider list gives it the servers
		// it calls.
		remote = new VirginApiProviderRPC(app, App.AppInfo.versionName, App.Data.getListProvider(OspreyProvider.class));
		auth = new VirginAuthManager(app, remote, App.AppInfo.accountType, App.AppInfo.flavour);
	}

	@AfterClass
	public static void stopBackend() {
		Backend.stop();
	}

	@Test
	public void codeScreenRequestsANewSmsAndVerifiesTheTypedCode() throws Exception {
		SimpleVerificationCodeActivity screen = codeScreen();
		View submit = screen.findViewById(R.id.submit_code);
		screen.findViewById(R.id.request_sms).performClick();
		// The request is confirmed with a sending_sms toast; submit stays disabled while no code
		// is typed.
		await(() -> screen.getString(R.string.sending_sms).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(submit.isEnabled());
		((TextView) screen.findViewById(R.id.code_field)).setText(Backend.lastSmsCode(TestAccounts.FIXED));
		submit.performClick();
		await(screen::isFinishing);
		assertNext(ValidationActivity.class);
	}

	@Test
	public void afterSixSmsTheCodeScreenSaysSoAndSignsOut() throws Exception {
		SimpleVerificationCodeActivity screen = codeScreen();
		// Counts from 2 because a code already exists when the screen opens; the SMS test below
		// reads one without any click. For sent = 2 the test waits for 1 toast, and for sent = 6
		// it waits for 5.
		for (int sent = 2; sent <= 6; sent++) {
			final int toasts = sent - 1;
			screen.findViewById(R.id.request_sms).performClick();
			await(() -> ShadowToast.shownToastCount() == toasts);
		}
		// A seventh request brings the max-requests dialog instead of a toast, and its OK leads
		// back to WelcomeActivity.
		screen.findViewById(R.id.request_sms).performClick();
		await(() -> screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_MAX_CODE_REQUESTS") != null);
		((CherryDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_MAX_CODE_REQUESTS")).getPositiveButton()
				.performClick();
		assertNext(com.jalvador.smartcall.provisioning.activity.WelcomeActivity.class);
	}

	@Test
	public void anIncomingSmsWithTheCodeVerifiesTheNumber() throws Exception {
		SimpleVerificationCodeActivity screen = codeScreen();
		// A fixed PDU header is put in front of the 7-bit packed text, so the broadcast's "pdus"
		// extra holds one whole SMS PDU.
		byte[] header = { 0x00, 0x04, 0x0B, (byte) 0x91, 0x44, 0x77, 0x00, 0x09, 0x00, (byte) 0xF0, 0x00, 0x00, 0x42, 0x10, 0x10, 0x00,
				0x00, 0x00, 0x00 };
		byte[] body = GsmAlphabet.stringToGsm7BitPacked("Your code is " + Backend.lastSmsCode(TestAccounts.FIXED));
		byte[] pdu = new byte[header.length + body.length];
		System.arraycopy(header, 0, pdu, 0, header.length);
		System.arraycopy(body, 0, pdu, header.length, body.length);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		// No field is filled here: the screen finishing shows it took the code from the incoming
		// message.
		await(screen::isFinishing);
		assertNext(ValidationActivity.class);
	}

	@Test
	public void aNewCallingNumberIsVerifiedBySmsThenTakenAtOnce() throws Exception {
		TestAccounts.signInAndVerify();
		ChangeNumberCheck check = new ChangeNumberCheck(app, auth, remote, App.AppInfo);
		App.ProvisioningManager.addCheck(check);
		String number = "+447700900999";
		Intent verify = null;
		try {
			// The number is not yet verified, so `changeNumber` must throw; the intent in the
			// exception opens the verification screen.
			check.changeNumber(number, App.ProvisioningManager);
			fail();
		} catch (ChangeNumberCheck.ChangeNumberException e) {
			verify = e.getIntent();
		}
		ActivityController<ChangeNumberVerificationActivity> controller = Robolectric.buildActivity(ChangeNumberVerificationActivity.class, verify)
				.setup();
		ChangeNumberVerificationActivity screen = controller.get();
		TextView code = (TextView) screen.findViewById(R.id.code_field);
		String sent = Backend.lastSmsCode(number);
		// A code sure to differ from the one sent, so the first submit is rejected.
		code.setText(sent.equals("0000") ? "1111" : "0000");
		screen.findViewById(R.id.submit_code).performClick();
		// The user leaves the screen while the code is checked, and comes back to the answer.
		controller.pause().stop().saveInstanceState(new Bundle());
		// The wrong-code answer arrives while the screen is stopped, after its state was saved;
		// the dialog fragment must still be added then, and be showing once the screen is back.
		await(() -> screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_WRONG_CODE_DIALOG") != null);
		controller.restart().resume();
		assertTrue(((CherryDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_WRONG_CODE_DIALOG")).getDialog()
				.isShowing());
		code.setText(sent);
		screen.findViewById(R.id.submit_code).performClick();
		await(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// On success the screen finishes with RESULT_OK and returns the verified number in
		// EXTRA_IDENTITY_NUMBER.
		assertEquals(number, shadowOf(screen).getResultIntent().getStringExtra(ChangeNumberVerificationActivity.EXTRA_IDENTITY_NUMBER));

		// Once the number is verified, the same call no longer throws, and the account's "current"
		// entry at index 1 holds the new number.
		check.changeNumber(number, App.ProvisioningManager);
		assertEquals(number, Backend.account(TestAccounts.FIXED).path("current").path(1).asText());
	}

	@Test
	public void aNewNumberIsNotTakenAsVerifiedWhenTheServerRejectsTheCredentials() throws Exception {
		TestAccounts.signInAndVerify();
		ChangeNumberCheck check = new ChangeNumberCheck(app, auth, remote, App.AppInfo);
		String number = "+447700900999";
		try {
			check.changeNumber(number, App.ProvisioningManager);
			fail();
		} catch (ChangeNumberCheck.ChangeNumberException e) {
		}
		String code = Backend.lastSmsCode(number);
		// Backend.reset runs between sending the code and checking it; the right code must then
		// still end in ChangeNumberException.
		Backend.reset();
		try {
			check.verifyIdentity(number, code);
			fail();
		} catch (ChangeNumberCheck.ChangeNumberException expected) {
		}
	}

	@Test
	public void newTermsAreShownAndOnceAcceptedProvisioningPasses() throws Exception {
		TestAccounts.signInAndVerify();
		final TermsAndConditionsCheck terms = new TermsAndConditionsCheck(app, LicenseAgreementActivity.class, remote, App.AppInfo, auth);
		App.ProvisioningManager.addCheck(terms);
		Intent shown = null;
		try {
			// With the terms check added, provisioning throws, and its intent opens
			// LicenseAgreementActivity.
			App.ProvisioningManager.provision();
			fail();
		} catch (ProvisioningException e) {
			shown = e.getIntent();
		}
		LicenseAgreementActivity screen = Robolectric.buildActivity(LicenseAgreementActivity.class, shown).setup().get();
		// A one-element array, because the lambda can only capture effectively final variables but
		// must hand back the intent.
		final Intent[] accepted = new Intent[1];
		CherryDialogFragment dialog = DialogFragmentUtil.createTermsAndConditionsDialog(screen, (d, which) -> {
			try {
				accepted[0] = terms.accept(App.ProvisioningManager);
			} catch (Exception e) {
				// The click listener cannot throw checked exceptions, so any failure is rethrown
				// as an AssertionError.
				throw new AssertionError(e);
			}
		}, true);
		dialog.show(screen.getSupportFragmentManager(), "terms");
		// Idling lets the dialog show, so its window and WebView exist before they are searched.
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = find(dialog.getDialog().getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Use the service fairly."));
		dialog.getPositiveButton().performClick();
		assertEquals(ValidationActivity.class.getName(), accepted[0].getComponent().getClassName());
		// Once the terms are accepted the same provisioning passes without throwing, and the
		// provider returns the accepted terms' timestamp.
		App.ProvisioningManager.provision();
		assertEquals(1700000000000L, new TermsAndConditionProvider(app, remote, App.AppInfo).getData().timestamp);
	}

	@Test
	public void anOspreyListWithoutThisVersionLeadsToTheUpgradeScreen() throws Exception {
		Intent upgrade = null;
		try {
			// The version "smartcall-0.9" is expected to be missing from the Osprey list, so
			// provisioning throws with the upgrade screen's intent.
			new OspreyProvider(app, "smartcall-0.9").onProvisioning(App.ProvisioningManager);
			fail();
		} catch (ProvisioningException e) {
			upgrade = e.getIntent();
		}
		VersionDeprecatedActivity screen = Robolectric.buildActivity(VersionDeprecatedActivity.class, upgrade).setup().get();
		((CherryDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPGRADE_DIALOG")).getPositiveButton()
				.performClick();
		// OK opens the store page of this app's package and closes the screen.
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theUpgradeDialogStillUpgradesAfterARotation() throws Exception {
		Intent upgrade = new Intent(app, VersionDeprecatedActivity.class);
		ActivityController<VersionDeprecatedActivity> controller = Robolectric.buildActivity(VersionDeprecatedActivity.class, upgrade).setup();
		// `recreate` stands for a rotation; the count below checks that the upgrade dialog was not
		// added a second time.
		controller.recreate();
		VersionDeprecatedActivity screen = controller.get();
		assertEquals(1, screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CherryDialogFragment).count());
		((CherryDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_UPGRADE_DIALOG")).getPositiveButton()
				.performClick();
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());
	}

	/** The SMS step of sign-in, on the shared code's code screen. */
	private SimpleVerificationCodeActivity codeScreen() throws Exception {
		// The cast fails unless the app's manager is a VirginProvisioningManager;
		// `updateFixedPhone` must throw for the SMS step to be reached, and `fail()` ends the test
		// if it returns.
		VirginProvisioningManager manager = (VirginProvisioningManager) App.ProvisioningManager;
		try {
			manager.updateFixedPhone(TestAccounts.FIXED);
			fail();
		} catch (VirginVerificationCheck.VerificationException expected) {
		}
		return Robolectric.buildActivity(SimpleVerificationCodeActivity.class).setup().get();
	}

	private void assertNext(Class<?> expected) {
		// Each call consumes one recorded start, in the order the screens made them.
		assertEquals(expected.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
