/*
 * Tests the checks App.CallManager.makeCall runs before a call and where each one sends the user:
 * special characters, emergency and redirected numbers, service codes, no connection,
 * special-number confirmation, SIP errors and a call already running. makeCall either returns the
 * call screen's intent or throws CallException with another intent. refused unwraps that intent,
 * and failedCall follows a failed call through the call screen to its dialog. Dialog intents are
 * checked by their DialogActivity title and message ids. NewCallManagerHost runs the dialer and
 * recent-calls fragments with the new call manager flag forced on in their resources.
 */
package be.mt.corelib.callnew;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.telephony.TelephonyManager;

import be.mt.cherry.R;
import be.mt.corelib.activity.CpuActivity;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.callnew.activity.CallActivity;
import be.mt.corelib.callnew.activity.SpecialNumberDialogActivity;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.fragment.DialerFragment;
import be.mt.corelib.fragment.RecentCallsFragment;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.widget.DialerView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvador.smartcall.activity.MainActivity;
import com.jalvador.smartcall.call.SignedIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final CallWorld world = new CallWorld();

	@Test
	public void quickChecksAnswerBeforeAnyCall() throws Exception {
		// # is refused as a special character in a dialled number.
		assertDialog(refused("12#3"), R.string.dialog_title_error, R.string.dialog_message_no_scpecial_characters);
		// This number goes straight to the phone's dialer instead of becoming a VoIP call.
		Intent gsm = refused("999");
		assertEquals(SignedIn.GSM_DIALER, gsm.getComponent());
		assertEquals("tel:999", gsm.getDataString());
		// This service code opens CpuActivity; a non-empty title shows the activity was created.
		assertTrue(world.start(CpuActivity.class, refused("##2785623##")).getTitle().length() > 0);
		// This code gives no intent; its effect is a sync request broadcast with interval 3, read
		// as the latest broadcast.
		assertNull(refused("##421##"));
		Intent sync = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("be.mt.cherry.syncrequest", sync.getAction());
		assertEquals(3, sync.getIntExtra("be.mt.cherry.syncinterval", 0));

		// With only mobile data, a call is refused with the no-connection dialog.
		CallWorld.setMobileDataOnly();
		assertDialog(refused("02071234567"), R.string.no_connection_dialog_could_not_call, R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app);
		// While a mobile call is off hook, makeCall throws with a null intent and no call is
		// created.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(refused("02071234567"));
		assertNull(App.CallManager.getCurrentCall());
	}

	@Test
	public void specialNumbersAreConfirmedOrRedirectedToGsm() throws Exception {
		// Loads the special numbers for the named account, then adds a rule of its own.
		App.SpecialNumberManager.updateSpecialNumbers("smartcall");
		SpecialNumber popup = new SpecialNumber();
		// Any number made of 0871 followed by digits asks for confirmation; process_order 3 sets
		// its place among the rules.
		popup.number_regex = "0871[0-9]+";
		popup.process_order = 3;
		popup.action = "CALL_POPUP";
		new DatabaseAccess<SpecialNumber>(app, SpecialNumber.class).create(popup);

		// A number from the loaded list is redirected; confirming it opens the phone's dialer.
		SpecialNumberDialogActivity redirect = world.start(SpecialNumberDialogActivity.class, refused("0800123456"));
		clickPositive(redirect);
		assertEquals(SignedIn.GSM_DIALER, shadowOf(redirect).getNextStartedActivity().getComponent());
		assertTrue(redirect.isFinishing());

		SpecialNumberDialogActivity confirm = world.start(SpecialNumberDialogActivity.class, refused("0871234567"));
		clickPositive(confirm);
		// Confirming starts the call, which opens CallActivity.
		await(() -> confirm.isFinishing());
		assertEquals(CallActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		// the confirmation holds for one call
		incall().stop();
		// Calling the same number again asks for confirmation again.
		assertEquals(SpecialNumberDialogActivity.class.getName(), refused("0871234567").getComponent().getClassName());
	}

	@Test
	public void sipErrorsEndTheCallWithTheirDialogOverTheCallScreen() throws Exception {
		// Each failing call shows its own title and the message for its status.
		assertDialog(failedCall("000486"), R.string.c8_2_dialog_wificallfailed_title, R.string.sip_status_486);
		assertDialog(failedCall("000481"), R.string.hangup_dialog_title, R.string.sip_status_481);
		// a suspended account is signed out
		assertDialog(failedCall("000518"), R.string.c8_2_dialog_wificallfailed_title, R.string.sip_status_518);
		// quickCheck throws ProvisioningException once the account is signed out; fail() catches
		// the case where the check passes.
		try {
			App.ProvisioningManager.quickCheck();
			fail();
		} catch (ProvisioningException expected) {
		}
	}

	@Test
	public void captivePortalEndsTheCallWithTheNoConnectionDialog() throws Exception {
		// With the captive check stopped, the connection counts as a captive portal and the call
		// ends at once.
		CallWorld.stopCaptiveCheck();
		CallActivity screen = world.start(CallActivity.class, App.CallManager.makeCall("02071234567"));
		await(() -> screen.isFinishing());
		assertDialog(shadowOf(app).getNextStartedActivity(), R.string.no_connection_dialog_could_not_call,
				R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app);
		// The call never connected, so its duration is 0.
		assertEquals(0, App.CallManager.getCurrentCall().getDurationMillis());
	}

	@Test
	public void emergencyAndRedirectedNumbersWithoutTheUsualWayToThePhone() throws Exception {
		// This number is never placed over VoIP; makeCall throws with no intent and starts the
		// phone's dialer itself.
		assertNull(refused("112"));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
		// a device with no phone app: a number redirected to the mobile network opens nothing, not this app again
		shadowOf(app.getPackageManager()).removeActivity(SignedIn.GSM_DIALER);
		assertNull(refused("999"));
	}

	@Test
	public void recreatedSpecialNumberAndCallScreensShowTheirDialogOnce() throws Exception {
		App.SpecialNumberManager.updateSpecialNumbers("smartcall");
		ActivityController<SpecialNumberDialogActivity> redirect = world.open(SpecialNumberDialogActivity.class, refused("0800123456"));
		// Recreating must not add a second dialog fragment; null entries kept by the fragment
		// manager are not counted.
		redirect.recreate();
		int dialogs = 0;
		for (Fragment fragment : redirect.get().getSupportFragmentManager().getFragments()) {
			dialogs += fragment == null ? 0 : 1;
		}
		assertEquals(1, dialogs);
		clickPositive(redirect.get());
		assertEquals(SignedIn.GSM_DIALER, shadowOf(redirect.get()).getNextStartedActivity().getComponent());

		// the SIP error's dialog over the call screen
		shadowOf(app).clearNextStartedActivities();
		App.CallManager.makeCall("000486");
		// Waits for the call screen to be started again with the dialog's intent in
		// EXTRA_LAUNCH_INTENT.
		await(() -> shadowOf(app).peekNextStartedActivity() != null
				&& shadowOf(app).peekNextStartedActivity().hasExtra(CallActivity.EXTRA_LAUNCH_INTENT));
		ActivityController<CallActivity> screen = world.open(CallActivity.class, shadowOf(app).getNextStartedActivity());
		// The screen starts the dialog for a result with LAUNCH_ACTIVITY_CODE.
		assertEquals(CallActivity.LAUNCH_ACTIVITY_CODE, shadowOf(screen.get()).getNextStartedActivityForResult().requestCode);
		shadowOf(app).clearNextStartedActivities();
		screen.recreate();
		// After the screen is recreated, the dialog is not started a second time.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void recentCallsDialerAndMainScreenReachTheCallWhenTheNewCallManagerIsSelected() throws Exception {
		// One finished call fills the call log, so the recent-calls list has an entry to click.
		App.CallManager.makeCall("02071234567");
		incall().stop();
		await(() -> CallWorld.callLog.size() == 1);

		NewCallManagerHost recents = host(new RecentCallsFragment());
		ListView list = (ListView) recents.findViewById(android.R.id.list);
		await(() -> list.getCount() == 1);
		// Clicking the entry calls the number again through CallActivity and finishes the host.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(CallActivity.class.getName(), shadowOf(recents).getNextStartedActivity().getComponent().getClassName());
		assertTrue(recents.isFinishing());
		assertEquals("020 7123 4567", App.CallManager.getCurrentCall().getNumber());
		// no second call while one runs: its screen comes back instead
		assertEquals(CallActivity.class.getName(), refused("02087654321").getComponent().getClassName());

		// the main screen brings back the running call
		MainActivity main = world.start(MainActivity.class);
		assertEquals(CallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// Stopped so that the dialer below can start a new call.
		incall().stop();

		// the dialer, with a number typed or pasted
		NewCallManagerHost dialer = host(new DialerFragment());
		((DialerView) dialer.findViewById(R.id.dialer)).setDialledNumber("02071234567");
		dialer.findViewById(R.id.dialButton).performClick();
		assertEquals(CallActivity.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialer.isFinishing());
		assertEquals(Call.Direction.OUTGOING, App.CallManager.getCurrentCall().getDirection());
	}

	/** A screen hosting the dialer or the recent calls, in a build that selects the new call manager. */
	public static class NewCallManagerHost extends SherlockFragmentActivity {
		/**
		 * Built on first use and kept, so every lookup goes through the same overriding Resources.
		 */
		private Resources mResources;

		@Override
		public Resources getResources() {
			if (mResources == null) {
				Resources base = super.getResources();
				mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						// Only the new-call-manager flag is forced to true; every other boolean
						// comes from the real resources.
						return id == R.bool.config_feature_new_callmanager || super.getBoolean(id);
					}
				};
			}
			return mResources;
		}
	}

	private NewCallManagerHost host(Fragment fragment) {
		NewCallManagerHost host = world.start(NewCallManagerHost.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit now so the fragment's views exist when the caller looks them up.
		host.getSupportFragmentManager().executePendingTransactions();
		return host;
	}

	/** The current call once answered. */
	private static Call incall() throws Exception {
		Call call = App.CallManager.getCurrentCall();
		// The state changes on the call thread, so it is polled until INCALL.
		await(() -> call.getState() == Call.State.INCALL);
		return call;
	}

	private Intent refused(String number) {
		try {
			App.CallManager.makeCall(number);
		} catch (CallException e) {
			// The intent carried by the exception may be null, which several tests assert; a call
			// that goes through fails the test instead.
			return e.getIntent();
		}
		throw new AssertionError(number + " was called");
	}

	/**
	 * Places the call; the SIP error's result (the call screen again, with the dialog to launch) reaches the call screen,
	 * which opens the dialog over itself.
	 */
	private Intent failedCall(String number) throws Exception {
		// Cleared so that peekNextStartedActivity sees only the restart the SIP error causes.
		shadowOf(app).clearNextStartedActivities();
		ActivityController<CallActivity> screen = world.open(CallActivity.class, App.CallManager.makeCall(number));
		await(() -> shadowOf(app).peekNextStartedActivity() != null
				&& shadowOf(app).peekNextStartedActivity().hasExtra(CallActivity.EXTRA_LAUNCH_INTENT));
		assertTrue(App.CallManager.getCurrentCall().isFinished());
		// Hands the restart intent to the screen that is already running.
		screen.newIntent(shadowOf(app).getNextStartedActivity());
		Intent dialog = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		// Answering the dialog with OK lets the screen finish.
		shadowOf(screen.get()).receiveResult(dialog, android.app.Activity.RESULT_OK, null);
		assertTrue(screen.get().isFinishing());
		return dialog;
	}

	private static void clickPositive(SpecialNumberDialogActivity activity) {
		be.mt.corelib.fragment.CherryDialogFragment dialog = (be.mt.corelib.fragment.CherryDialogFragment) activity
				.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG");
		dialog.getPositiveButton().performClick();
	}

	static void assertDialog(Intent dialog, int title, int message) {
		// Missing extras default to 0, which matches no real resource id, so a missing title or
		// message fails.
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals(title, dialog.getIntExtra(DialogActivity.EXTRA_TITLE_ID, 0));
		assertEquals(message, dialog.getIntExtra(DialogActivity.EXTRA_MESSAGE_ID, 0));
	}
}
