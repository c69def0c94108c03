/*
 * Drives the sign-in screens as a user would, under Robolectric, against the Backend, which the
 * tests also query directly for the SMS code it sent and the calls it recorded. One test follows a
 * fresh install from MainActivity through the welcome, login and validation screens back to
 * MainActivity, then checks that every provider holds data. The others cover a number that needs
 * no SMS and each error dialog of the login screen. Screens are opened through the screens rule,
 * and `next` turns the intent one screen started into the next open screen. The error dialog is
 * always found by its fragment tag, awaited, checked by its text and closed with OK.
 */
package com.jalvador.smartcall.provisioning;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.dao.provider.FaqProvider;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.fragment.CherryDialogFragment;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.activity.MainActivity;
import com.jalvador.smartcall.activity.ValidationActivity;
import com.jalvador.smartcall.provisioning.activity.LoginActivity;
import com.jalvador.smartcall.provisioning.activity.WelcomeActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * Fragment tag of the login screen's error dialog; `dialog` and `assertDialog` find the dialog
	 * only by this string.
	 */
	private static final String ERROR = "LoginActivity.FRAGMENT_ERROR";

	@Rule
	public final Screens screens = new Screens();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so SMS codes and recorded calls from one test are not read by
		// the next.
		TestAccounts.freshBackend();
	}

	@AfterClass
	public static void stopBackend() {
		// Runs once after the whole class; the last test restarts the Backend on its default port
		// after stopping it, so this stop still finds it running.
		Backend.stop();
	}

	@Test
	public void freshInstallSignsInFromTheLauncherToTheMainScreen() throws Exception {
		// On a fresh install MainActivity starts WelcomeActivity, and that same intent is replayed
		// to open the welcome screen.
		Intent welcomeIntent = shadowOf(screens.start(MainActivity.class)).getNextStartedActivity();
		WelcomeActivity welcome = screens.start(WelcomeActivity.class, welcomeIntent);
		welcome.findViewById(R.id.btn_sign_in).performClick();
		// The login is started for a result; the request is kept so the login's result can be
		// handed back to the welcome screen later.
		ShadowActivity.IntentForResult forLogin = shadowOf(welcome).getNextStartedActivityForResult();
		LoginActivity login = screens.start(LoginActivity.class, shadowOf(welcome).getNextStartedActivity());

		EditText landline = type(login, R.id.edit_landline, TestAccounts.FIXED);
		EditText sms = (EditText) login.findViewById(R.id.edit_sms);
		// The SMS field is enabled only once the landline is accepted, which happens
		// asynchronously, so the test waits for it; by then the landline field is locked.
		await(sms::isEnabled);
		assertFalse(landline.isEnabled());
		type(login, R.id.edit_sms, Backend.lastSmsCode(TestAccounts.FIXED));
		// The login finishing is the sign that the code was accepted.
		await(login::isFinishing);

		// The login's result code and intent are passed to the welcome screen by hand; the welcome
		// screen then starts validation and finishes itself.
		shadowOf(welcome).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Activity validation = next(welcome, ValidationActivity.class);
		assertTrue(welcome.isFinishing());
		validation.findViewById(R.id.btn_make_calls).performClick();
		Activity main = next(validation, MainActivity.class);
		assertFalse(main.isFinishing());
		// This time MainActivity stays open and starts nothing, unlike the first start, which sent
		// the user to the welcome screen.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Every provisionable ran against the backend; the number is verified.
		assertFalse(App.Data.getListProvider(SpearProvider.class).getData().isEmpty());
		assertFalse(App.Data.getListProvider(SonarProvider.class).getData().isEmpty());
		assertNotNull(App.Data.getProvider(FaqProvider.class).getData());
		assertFalse(Backend.recorded("whl.reportClientVersionEx").isEmpty());
		assertTrue(CherryUtils.isNumberVerified(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aNumberAlreadyVerifiedGoesStraightToValidation() throws Exception {
		LoginActivity login = screens.start(LoginActivity.class);
		// No SMS step is awaited: this number goes straight to validation, and the null code below
		// shows no SMS was ever sent to it.
		type(login, R.id.edit_landline, "01611234567");
		await(login::isFinishing);
		assertEquals(ValidationActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertNull(Backend.lastSmsCode("01611234567"));
	}

	@Test
	public void errorsShowTheirDialogAndOkStartsOver() throws Exception {
		LoginActivity login = screens.start(LoginActivity.class);
		login.findViewById(R.id.landline_info).performClick();
		// Idling the main looper commits the info fragment's transaction before the lookup.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(login.getSupportFragmentManager().findFragmentByTag("LoginActivity.FRAGMENT_PHONE_NUMBER_INFO"));
		// The field is kept so the test can check later that pressing OK unlocks it again.
		EditText landline = type(login, R.id.edit_landline, "02099999999");
		assertDialog(login, R.string.error_wrong_fixed_cli);

		type(login, R.id.edit_landline, TestAccounts.FIXED);
		EditText sms = (EditText) login.findViewById(R.id.edit_sms);
		await(sms::isEnabled);
		String code = Backend.lastSmsCode(TestAccounts.FIXED);
		// A code sure to differ from the real one: "1111" if the real code is "0000", otherwise
		// "0000".
		String wrong = code.equals("0000") ? "1111" : "0000";
		type(login, R.id.edit_sms, wrong);
		assertDialog(login, R.string.error_wrong_fixed_cli);
		assertTrue(landline.isEnabled());
		// Pressing OK after a wrong code starts over: landline editable, SMS field locked.
		assertFalse(sms.isEnabled());

		// The backend allows three tries of one code: a user who closes the dialog with Back keeps the code field.
		type(login, R.id.edit_landline, TestAccounts.FIXED);
		await(sms::isEnabled);
		code = Backend.lastSmsCode(TestAccounts.FIXED);
		wrong = code.equals("0000") ? "1111" : "0000";
		for (int i = 0; i < 2; i++) {
			type(login, R.id.edit_sms, wrong);
			// `cancel` stands for Back; OK would reset the form, as checked above, and the next
			// try needs the code field.
			await(() -> dialog(login) != null);
			dialog(login).getDialog().cancel();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		type(login, R.id.edit_sms, wrong);
		// The third wrong try brings the max-attempts message, and the screen stays open.
		assertDialog(login, R.string.max_attempts_error);
		assertFalse(login.isFinishing());

		Backend.stop();
		try {
			type(login, R.id.edit_landline, TestAccounts.FIXED);
			// With the Backend stopped, the landline request fails and the generic
			// unexpected-error dialog is shown.
			assertDialog(login, R.string.dialog_unexpected_error_message);
		} finally {
			// Restarted in `finally` so an assertion failure above still leaves the Backend
			// running.
			Backend.start(Backend.DEFAULT_PORT);
		}
	}

	/**
	 * Only sets the text; whatever the screen does in response happens on its own, so callers
	 * await the effect.
	 */
	private static EditText type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.setText(text);
		return field;
	}

	/**
	 * Returns null while no error dialog is attached, which is what the callers poll for.
	 */
	private static CherryDialogFragment dialog(FragmentActivity activity) {
		return (CherryDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ERROR);
	}

	/** Waits for the error dialog, checks its message and presses OK. */
	private static void assertDialog(final FragmentActivity activity, int message) throws Exception {
		// The fragment can exist before its Dialog is created, so both are awaited before the
		// window is read.
		await(() -> dialog(activity) != null && dialog(activity).getDialog() != null);
		assertTrue(texts(dialog(activity).getDialog().getWindow().getDecorView()).contains(activity.getString(message)));
		dialog(activity).getPositiveButton().performClick();
		// Waiting for the fragment to go keeps a later `await(dialog != null)` from matching this
		// old dialog.
		await(() -> dialog(activity) == null);
	}

	/**
	 * Joins the text of every TextView in the subtree, depth first, each followed by a newline;
	 * for a plain View the loop runs zero times. A group holding "Error" and "OK" yields
	 * "Error\nOK\n", so `contains` finds the message anywhere in the dialog.
	 */
	private static String texts(View view) {
		StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	/**
	 * Fails if the next started screen is not `expected`, then opens it with the same intent so
	 * its extras reach the new screen.
	 */
	private Activity next(Activity from, Class<? extends Activity> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return screens.start(expected, intent);
	}
}
