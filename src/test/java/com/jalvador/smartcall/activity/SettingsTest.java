/*
 * Drives the app's own settings screens and the shared base settings screen under Robolectric,
 * against a Backend that is reset and signed in before every test. Each test builds an activity
 * and uses await until rows loaded from Backend appear. It then clicks preferences through the
 * list view and checks the rows, the started intents, the dialogs and the stored preferences. The
 * base screen keeps its rows inside a nested PreferenceScreen, so every interaction with them goes
 * through more. Stopping Backend partway through a test makes later server calls fail, which is
 * how the failure and undo paths are reached.
 */
package com.jalvador.smartcall.activity;

import static com.jalvador.smartcall.TestAccounts.await;
import static com.jalvador.smartcall.Views.click;
import static com.jalvador.smartcall.Views.find;
import static com.jalvador.smartcall.Views.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import be.mt.cherry.Global;
import be.mt.cherry.activities.MainActivity;
import be.mt.cherry.activities.SupportWizardActivity;
import be.mt.cherry.widgets.CherryListPreferenceDialog;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.ProvisioningException;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jalvador.smartcall.R;
import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.provisioning.activity.WelcomeActivity;

import java.util.Arrays;

import org.jraf.android.backport.switchwidget.SwitchPreference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Backend;

/** The app's settings (PreferencesActivity, PreferencesChildActivity) and the base settings screen, which share xml/prefs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Robolectric's application for the current test, used for string resources and for the shared
	 * preferences read back in the assertions.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Backend is reset before signing in so each test starts from the same server state, and
		// the settings screens then have an account to load.
		TestAccounts.freshBackend();
		TestAccounts.signIn(app);
	}

	@Test
	public void settingsShowThePlanMobileAndCallerIdAndTheTalkPlanOpensItsOptions() throws Exception {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// The plan and caller-ID rows arrive asynchronously, so asserting the full row list before
		// both the number and the plan name show up would race with loading.
		await(() -> rows(settings.getListView()).contains("07700 900123") && rows(settings.getListView()).contains("Basic"));

		// Rows are compared in order, so a reordered, missing or extra preference fails here; the
		// mobile row's title is read from resources rather than written out.
		assertEquals(Arrays.asList("Talk plan", "Basic", "Calls to mobiles", app.getString(R.string.pref_mobile_not_included_title),
				"Caller ID", "Your number", "07700 900123", "Show my number", "Help", "Terms and conditions"), rows(settings.getListView()));
		// The switch is checked once loaded, and the caller-ID tests below start from that state
		// when they toggle it.
		assertTrue(((SwitchPreference) settings.findPreference("virgin.showCallerId")).isChecked());

		click(settings.getListView(), settings.findPreference("virgin.help"));
		// getNextStartedActivity pops the queue, so the talk-plan click below reads only the
		// intent it started itself.
		assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		click(settings.getListView(), settings.findPreference("virgin.talkPlan"));
		Intent details = shadowOf(settings).getNextStartedActivity();
		// The intent the plan row started is fed into a new PreferencesChildActivity, as the
		// system would do, so the child screen gets the same extras.
		PreferencesChildActivity plan = Robolectric.buildActivity(PreferencesChildActivity.class, details).setup().get();
		assertEquals("Basic", plan.getSupportActionBar().getTitle());
		// Only the available option of the timeframe is listed.
		assertEquals(Arrays.asList("Weekdays 8:00-18:00", "UK landlines"), rows(plan.getListView()));
	}

	@Test
	public void withoutTheBackendEachCategorySaysItCouldNotLoad() throws Exception {
		// Stopped before the activity is built, so every category's load fails.
		Backend.stop();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		String failed = app.getString(R.string.pref_failed_title);
		// Each server-backed category shows the failed title in place of its rows, while Help and
		// Terms remain unchanged.
		await(() -> rows(settings.getListView()).equals(Arrays.asList("Talk plan", failed, "Calls to mobiles", failed, "Caller ID", failed, "Help", "Terms and conditions")));
		click(settings.getListView(), settings.findPreference("virgin.planLoading"));
		// A failed row must start nothing, so the started-activity queue stays empty.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void showCallerIdAndHideMyNumberAreOneServerBitOnBothScreens() throws Exception {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// the caller-ID rows are in the screen only once loaded
		await(() -> rows(settings.getListView()).contains("Show my number"));
		SwitchPreference show = (SwitchPreference) settings.findPreference("virgin.showCallerId");
		// Clicking sends the change: the switch is disabled while the request is out and is
		// enabled again once the server answers, so waiting on isEnabled waits for the round trip.
		click(settings.getListView(), show);
		assertFalse(show.isEnabled());
		await(show::isEnabled);

		be.mt.cherry.activities.preferences.PreferencesActivity base = openBase();
		CheckBoxPreference hide = (CheckBoxPreference) base.findPreference("privacybit");
		await(hide::isEnabled);
		// The base screen's hide box shows the same server bit inverted: showing was just turned
		// off, so hide reads as checked.
		assertTrue(hide.isChecked());
		click(more(base), hide);
		// While its request is pending, the title gains the sending suffix.
		assertEquals(base.getString(R.string.cf_hide_number) + base.getString(R.string.cf_hide_number_sending), hide.getTitle());
		await(hide::isEnabled);

		PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		await(() -> rows(again.getListView()).contains("Show my number"));
		// A fresh settings screen reloads from the server, which shows that unchecking hide turned
		// showing back on there.
		assertTrue(((SwitchPreference) again.findPreference("virgin.showCallerId")).isChecked());
	}

	@Test
	public void aChangeTheServerDidNotTakeIsUndoneOnBothScreens() throws Exception {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		await(() -> rows(settings.getListView()).contains("Show my number"));
		SwitchPreference show = (SwitchPreference) settings.findPreference("virgin.showCallerId");
		be.mt.cherry.activities.preferences.PreferencesActivity base = openBase();
		CheckBoxPreference hide = (CheckBoxPreference) base.findPreference("privacybit");
		await(hide::isEnabled);

		// Both screens have already loaded, so only the toggles below hit the stopped server.
		Backend.stop();
		click(settings.getListView(), show);
		await(show::isEnabled);
		// When the failed request returns, the switch is enabled again and reverted to checked,
		// its state before the click.
		assertTrue(show.isChecked());
		click(more(base), hide);
		await(hide::isEnabled);
		// The hide box likewise reverts, to unchecked.
		assertFalse(hide.isChecked());
	}

	@Test
	public void baseSettingsShowTheRowsItsFlagsKeepAndSignOutAfterAsking() throws Exception {
		be.mt.cherry.activities.preferences.PreferencesActivity base = openBase();
		// TURN, incoming VoIP and the ringtone are off in this app (config_feature_turn_setting, ..._incoming_voip*).
		assertEquals(Arrays.asList("Sign out", "Support wizard", "Hide my number", "Calls", "Rate calls afterwards",
				"Move calls to the mobile network", "Incoming calls"), rows(more(base)));

		// All of these rows are reached through the More settings group that more opens.
		click(more(base), base.findPreference("supportwizard"));
		assertEquals(SupportWizardActivity.class.getName(), shadowOf(base).getNextStartedActivity().getComponent().getClassName());

		click(more(base), base.findPreference("integration.signout"));
		// Sign out first asks for confirmation; only the positive button goes on to sign out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets queued work run before the welcome-screen intent and
		// isFinishing are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WelcomeActivity.class.getName(), shadowOf(base).getNextStartedActivity().getComponent().getClassName());
		assertTrue(base.isFinishing());
		try {
			// quickCheck throwing ProvisioningException is taken as proof that the account is
			// gone; if it returns normally, the test fails.
			BaseApplication.getProvisioningManager().quickCheck();
			fail("still signed in");
		} catch (ProvisioningException expected) {
		}
	}

	@Test
	public void handoverTypeIsPickedFromAListAndWarnsUnlessDisabled() throws Exception {
		be.mt.cherry.activities.preferences.PreferencesActivity base = openBase();
		Preference handover = base.findPreference("integration.handoverType");
		click(more(base), handover);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The preference opens the app's own list dialog class, and its title is the preference
		// title.
		assertTrue(list instanceof CherryListPreferenceDialog);
		assertEquals(handover.getTitle(), shadowOf(list).getTitle());
		ListView choices = find(list.getWindow().getDecorView(), ListView.class);
		// Position 0 is the checked item before any choice is made.
		assertEquals(0, choices.getCheckedItemPosition());

		// Picking position 1 stores disabled at once and dismisses the list without opening
		// another dialog, which assertSame shows.
		choices.performItemClick(null, 1, 1);
		assertEquals("disabled", Global.getPrefs(app).getString("integration.handoverType", null));
		assertSame(list, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(list.isShowing());

		click(more(base), handover);
		choices = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		// When reopened, the stored choice is the checked item.
		assertEquals(1, choices.getCheckedItemPosition());
		choices.performItemClick(null, 0, 0);
		// Moving back to position 0 is not silent: it opens the handover warning dialog.
		assertEquals(base.getString(R.string.handover_warning_popup_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void homeOnASettingsScreenGoesBackToTheMainScreen() {
		SherlockPreferenceActivity[] screens = { Robolectric.buildActivity(PreferencesActivity.class).setup().get(),
				Robolectric.buildActivity(PreferencesChildActivity.class).setup().get(), openBase() };
		// The child screen is built without an intent here; only the home behaviour is checked for
		// each screen.
		for (SherlockPreferenceActivity screen : screens) {
			shadowOf(screen).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(screen).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
			// Home must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so the activities above
			// it are cleared rather than stacked.
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}

	/**
	 * Builds the shared base activity; its simple name matches the app's PreferencesActivity, so
	 * the full name is needed.
	 */
	private be.mt.cherry.activities.preferences.PreferencesActivity openBase() {
		return Robolectric.buildActivity(be.mt.cherry.activities.preferences.PreferencesActivity.class).setup().get();
	}

	/** The base screen's rows sit in the "More settings" group; tapping it shows them. */
	private static ListView more(SherlockPreferenceActivity base) {
		// The group is found under the signOut key, and the cast fails if that key ever names a
		// preference that is not a screen.
		PreferenceScreen group = (PreferenceScreen) base.findPreference("virgin.signOut");
		// Clicking while the dialog is showing would open it again, so the group is clicked only
		// when its dialog is missing or hidden, and repeated calls reuse the open dialog.
		if (group.getDialog() == null || !group.getDialog().isShowing()) {
			click(base.getListView(), group);
		}
		// The group's dialog holds its rows in the standard list view id.
		return (ListView) group.getDialog().findViewById(android.R.id.list);
	}
}
