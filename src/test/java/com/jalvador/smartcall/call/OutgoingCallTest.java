/*
 * Exercises outgoing calls end to end under Robolectric. A tel intent is dialled through the
 * manifest-resolved privileged activity and the call decision runs against Backend. The outcome is
 * a call-screen intent, a mobile ACTION_CALL, a pre-call screen or a dialog. dial waits until one
 * of these appears. choose plays the pre-call screen by hand, building it from the queued
 * for-result intent and feeding its result code back to the dialling activity. Other tests call
 * CallDecisionMaker directly, or broadcast Bluetooth and outgoing-call intents to the app's
 * receivers.
 */
package com.jalvador.smartcall.call;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import be.mt.cherry.activities.NewOutgoingCallActivity;
import be.mt.cherry.settings.Settings;
import be.mt.corelib.activity.InCallActivity;
import be.mt.corelib.call.BaseCallDecisionMaker;
import be.mt.corelib.service.CallService;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.activity.NewOutgoingCallActivityPrivileged;
import com.jalvador.smartcall.activity.PreCallActivity;
import com.jalvador.smartcall.receiver.CarBluetoothConnectionReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.Backend;

/** From the dialer's call intent to the call screen, a mobile call or nothing, through the decision and the pre-call choice. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The running-call flag is static and outlives a test, so it is cleared before each one.
		CallService.isCallRunning.set(false);
		SignedIn.signIn();
	}

	/** The dialer's call intent (DialerFragment.fireCallIntent), resolved through the manifest. */
	private NewOutgoingCallActivityPrivileged dial(String number) throws Exception {
		// The number is encoded so spaces and + survive in the tel URI; the action comes from
		// config, so the test follows the intent the app is configured for.
		Intent intent = new Intent(app.getString(R.string.config_outgoing_call_intent), Uri.parse("tel://" + Uri.encode(number)));
		// If the manifest no longer handles this action and scheme, resolveActivity yields null
		// and this line fails.
		intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
		// Cleared so later getNextStartedActivity calls see only what this dial started.
		shadowOf(app).clearNextStartedActivities();
		NewOutgoingCallActivityPrivileged activity = Robolectric.buildActivity(NewOutgoingCallActivityPrivileged.class, intent).setup().get();
		// The decision runs asynchronously; finishing, a pending pre-call request or a dialog all
		// count as decided.
		await(() -> activity.isFinishing() || shadowOf(activity).peekNextStartedActivityForResult() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	/** Answers the pre-call screen the decision opened by clicking its top or bottom button. */
	private PreCallActivity choose(NewOutgoingCallActivityPrivileged activity, int type, int button) {
		// This pops the pending request, so choose works once per dial; a missing type extra reads
		// as 0 and fails the type check.
		Intent precall = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(type, precall.getIntExtra(PreCallActivity.CALL_TYPE_EXTRA, 0));
		PreCallActivity screen = Robolectric.buildActivity(PreCallActivity.class, precall).setup().get();
		screen.findViewById(button).performClick();
		// Delivers the screen's result code to the dialling activity with no data intent, as
		// onActivityResult would; idling then lets the activity act on it.
		shadowOf(activity).receiveResult(precall, shadowOf(screen).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void allowedNumberIsCalledOverVoipAfterThePreCallChoice() throws Exception {
		NewOutgoingCallActivityPrivileged activity = dial("020 7123 4567");
		PreCallActivity precall = choose(activity, PreCallActivity.CALL_TYPE_INCLUSIVE, R.id.precall_button_top);
		assertEquals(app.getString(R.string.precall_its_a_smartcall), ((TextView) precall.findViewById(R.id.precall_text_title)).getText());
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
		// The national number dialled arrives at the call screen in international form.
		assertEquals("+442071234567", call.getStringExtra(InCallActivity.EXTRA_CALL_OUTGOING_NUMBER));
		assertTrue(activity.isFinishing());
		await(() -> !Backend.recorded("tgp.addCallAttempt").isEmpty());
		// The attempt is reported to the server asynchronously; its reason is WIFI, matching the
		// Wi-Fi network SignedIn sets.
		assertEquals("WIFI", Backend.recorded("tgp.addCallAttempt").get(0).path("reason").asText());
	}

	@Test
	public void preCallChoiceOfANormalCallGoesOverTheMobileNetworkAndItsAskMeSwitchIsKept() throws Exception {
		NewOutgoingCallActivityPrivileged activity = dial("02071234567");
		PreCallActivity precall = choose(activity, PreCallActivity.CALL_TYPE_INCLUSIVE, R.id.precall_button_bottom);
		Intent gsm = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		// The bottom button instead starts a plain ACTION_CALL with the number exactly as dialled.
		assertEquals("tel:02071234567", gsm.getDataString());

		// "ask me" off: the next such call goes over VoIP without asking
		precall.findViewById(R.id.precall_switch).performClick();
		// The ask-me switch is saved per call type, so the next dial of the same number below goes
		// straight to the call screen.
		assertFalse(PreCallActivity.shouldPresentPrecallForCallType(app, PreCallActivity.CALL_TYPE_INCLUSIVE));
		activity = dial("02071234567");
		assertEquals(InCallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// cancel on a number the plan does not include
		activity = dial("+49301234567");
		choose(activity, PreCallActivity.CALL_TYPE_NON_INCLUSIVE, R.id.precall_button_bottom);
		// For a number of the non-inclusive type, the bottom button ends the dial: the activity
		// finishes, and the loop drains the queue to show that only the pre-call screen was ever
		// started.
		assertTrue(activity.isFinishing());
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			assertEquals(PreCallActivity.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void theAlwaysOnWifiBoxOfTheCallChoiceIsSavedAsItIsLeft() {
		// NewOutgoingCallActivity shows the call-choice dialog; the number is passed under this
		// extra key.
		Intent intent = new Intent(app, NewOutgoingCallActivity.class).putExtra("be.mt.cherry.EXTRA_INTENT_NEW_OUTGOING_CALL", "+442071234567");
		Robolectric.buildActivity(NewOutgoingCallActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		CheckBox always = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.cb_dontaskagain);
		always.performClick();
		// Checking the box stores the always permission at once, and unchecking it replaces that
		// value, so the setting follows the box's final state.
		assertEquals(app.getString(R.string.config_call_permission_always), Settings.currentWifiConnectionPermission(app));
		always.performClick();
		assertNotEquals(app.getString(R.string.config_call_permission_always), Settings.currentWifiConnectionPermission(app));
	}

	@Test
	public void carKitConnectedSendsCallsOverTheMobileNetwork() throws Exception {
		BluetoothDevice kit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// BluetoothClass has no public int constructor, so reflection builds one with the
		// car-audio device class.
		shadowOf(kit).setBluetoothClass(BluetoothClass.class.getDeclaredConstructor(int.class)
				.newInstance(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
		// Idling delivers the broadcast to the receiver before its connected flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CarBluetoothConnectionReceiver.getCarBluetoothConnected(app));
		NewOutgoingCallActivityPrivileged activity = dial("02071234567");
		// With the car kit connected, the call goes straight to ACTION_CALL with no pre-call
		// screen.
		assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, kit));
		shadowOf(Looper.getMainLooper()).idle();
		// Disconnecting clears the flag again.
		assertFalse(CarBluetoothConnectionReceiver.getCarBluetoothConnected(app));
	}

	@Test
	public void decisionFollowsTheNumberListsBeforeAskingTheServer() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// One listener records every callback as text, so the order of outcomes across all the
		// numbers is checked with a single string.
		class Listener implements BaseCallDecisionMaker.CallDecisionListener, CallDecisionMaker.PrecallScreenListener {
			public void onNumberAccepted() { seen.add("accepted"); }
			public void onNumberDenied(BaseCallDecisionMaker.CallDenialReason reason) { seen.add(reason.name()); }
			public void onServerNegativeDecision(be.mt.corelib.manager.CallAuthorizationManager.Decision d, String reason) { seen.add(d.name()); }
			public void onShouldShowPrecallScreen(int type) { seen.add("precall " + type); }
		}
		Listener listener = new Listener();
		CallDecisionMaker maker = new CallDecisionMaker(app, listener, listener, null);
		// Each init decides one number in turn. Null and the number with * and # are denied, 112
		// is mobile-only, and the rest ask for the pre-call screen with types 1, 2 and 5. None of
		// them reaches onNumberAccepted or a server decision.
		for (String number : new String[] { null, "*123#", "150", "112", "0800123456", "09012345678", "118118" }) {
			maker.init(number);
		}
		assertEquals("[NUMBER_IS_NULL, NOT_ALLOWED_CHARACTERS, precall 1, GSM_ONLY_DESTINATION, precall 2, precall 5, precall 5]",
				seen.toString());
		// Separators are removed and a leading 0 becomes 44; in the next case a leading 00 is
		// dropped, so 0033 1 23 45 67 89 becomes 33123456789.
		assertEquals("442071234567", maker.prepareNumberForServerCheck("020 7123-4567", app));
		assertEquals("33123456789", maker.prepareNumberForServerCheck("0033 1 23 45 67 89", app));
	}

	@Test
	public void serverRefusalsOfTheAccountEndInItsDialog() throws Exception {
		// Signs in with a different fixed line, for which dialling ends in the dialog with the
		// sip_status_518 message; confirming it finishes the dialling activity.
		SignedIn.signIn("02087654321");
		NewOutgoingCallActivityPrivileged activity = dial("02071234567");
		AlertDialog suspended = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sip_status_518), shadowOf(suspended).getMessage());
		suspended.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mobileCallsDialledWithTheBypassPrefixLoseIt() {
		final String[] dialled = new String[1];
		// The ordered broadcast starts with the dialled number as its result data, and the app's
		// outgoing-call receiver runs before this final receiver, which reads what is left.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dialled[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, "#99#02071234567", null);
		shadowOf(Looper.getMainLooper()).idle();
		// The #99# prefix has been removed from the result data.
		assertEquals("02071234567", dialled[0]);
	}
}
