/*
 * Walks the intro and first-run screens. Each step reads the intent the last click started on the
 * application, checks its target, and starts that activity through the Screens rule before reading
 * its texts. Backend is reset before each test and stopped once after the class. The terms test
 * stops Backend between the settings click and the new screen so that the download fails, then
 * restarts it and presses retry.
 */
package com.jalvador.smartcall.activity;

import static com.jalvador.smartcall.TestAccounts.await;
import static com.jalvador.smartcall.Views.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.provisioning.activity.WelcomeActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class IntroScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final Screens screens = new Screens();

	@Before
	public void setUp() throws Exception {
		TestAccounts.freshBackend();
	}

	@AfterClass
	public static void stopBackend() {
		// Runs once after every test in the class, so Backend does not keep running past the
		// class.
		Backend.stop();
	}

	@Test
	public void welcomeScreenLeadsThroughTheIntroPagesOneToTheNext() {
		// Starting the main screen with no sign-in is expected to lead to WelcomeActivity, which
		// next() checks.
		screens.start(MainActivity.class);
		Activity welcome = next(WelcomeActivity.class);
		welcome.findViewById(R.id.btn_intro).performClick();
		Activity page = next(IntroActivationCodeActivity.class);
		assertEquals(app.getString(R.string.activation_code_register_at_web), text(page, R.id.text_register_at_www));
		page.findViewById(R.id.btn_smart_call).performClick();
		page = next(IntroSmartcallActivity.class);
		assertEquals(app.getString(R.string.activation_code_registration_url), text(page, R.id.text_register_at_www));
		page.findViewById(R.id.btn_no_virgin_phone).performClick();
		page = next(IntroAccountActivity.class);
		// The account text is read as the first child of the content frame, not by id.
		TextView account = (TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.intro_account_text), account.getText().toString());
	}

	@Test
	public void settingsOpenTheTermsPageWhichIsDownloadedAgainWithRetryAfterAFailure() throws Exception {
		TestAccounts.signInAndVerify();
		PreferencesActivity settings = screens.start(PreferencesActivity.class);
		click(settings.getListView(), settings.findPreference("virgin.terms"));
		// Backend stops after the click but before the terms screen is built, so that screen's
		// download fails and its retry button appears.
		Backend.stop();
		final LicenseAgreementActivity screen = (LicenseAgreementActivity) next(LicenseAgreementActivity.class);
		final View retry = screen.findViewById(R.id.btn_retry);
		await(() -> retry.getVisibility() == View.VISIBLE);

		Backend.start(Backend.DEFAULT_PORT);
		retry.performClick();
		final WebView page = (WebView) screen.findViewById(R.id.webview);
		await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Use the service fairly."));
		assertEquals(View.GONE, retry.getVisibility());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next intent started from the application, checks its target class, and starts that
	 * class with the same intent so its extras are kept. The call fails with a
	 * NullPointerException if nothing was started.
	 */
	private Activity next(Class<? extends Activity> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return screens.start(expected, intent);
	}
}
