/*
 * Drives the call screen InCallActivity end to end under Robolectric, bound to a CallService that
 * the test builds itself, with SipCore, Backend and Peers answering as the network. Each test
 * opens the screen through open, which first closes any earlier screen and service. It then waits
 * with until on the status text, because SipCore's events come from another thread and reach the
 * screen only through the main looper. A finished call is checked through the summaries Backend
 * records under tgp.callSummaryEx, and through started activities, notifications and dialog
 * fragments. setUp clears sticky EventBus events and the static running-call flag so that no state
 * carries over from an earlier test.
 */
package be.mt.corelib.activity;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.activities.CallSummaryActivity;
import be.mt.cherry.activities.MainActivity;
import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.service.CallService;

import com.bw.sip.SipCore;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.call.SignedIn;

import de.greenrobot.event.EventBus;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.backend.Backend;
import standin.backend.Peers;

/** The call screen and CallService on the stand-in SIP stack (stubs/native/sipCore.c). */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final Screens screens = new Screens();
	/**
	 * Controllers of the open service and screen; both are null when nothing is open, which close
	 * and open rely on.
	 */
	private ServiceController<CallService> service;
	private ActivityController<InCallActivity> screen;
	/**
	 * Last voice-quality level seen on the EventBus; volatile so that a read on another thread
	 * sees the latest write.
	 */
	private volatile SipCore.EVoiceQualityLevel reported;

	@Before
	public void setUp() throws Exception {
		// Sticky events, such as the last call state, would otherwise survive an earlier test and
		// be delivered to a new subscriber when it registers.
		EventBus.getDefault().removeAllStickyEvents();
		// The flag is static and outlives each test, and the tests assert it is false once a call
		// ends, so it must start false.
		CallService.isCallRunning.set(false);
		SignedIn.signIn();
	}

	@After
	public void tearDown() {
		close();
		// Only badVoiceQualityOffersTheHandoverToTheMobileNetwork registers this test, so the
		// unregister is guarded.
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
	}

	private void close() {
		if (screen != null) screen.close();
		if (service != null) service.destroy();
		// Clearing the fields makes a second close do nothing, for example when tearDown follows a
		// test's own close.
		screen = null;
		service = null;
	}

	/** The call screen as the app starts it, bound to a real CallService. */
	private InCallActivity open(Intent intent) {
		// Closing first lets one test place several calls in a row, as
		// sipErrorsEndingACallShowTheirDialog does.
		close();
		// Earlier started activities are dropped so that a later getNextStartedActivity sees only
		// what this screen starts.
		shadowOf(app).clearNextStartedActivities();
		service = Robolectric.buildService(CallService.class).create();
		// Robolectric does not run bindService by itself; this registers the binder of the service
		// built above, so the screen's bind reaches that same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.get().onBind(intent));
		// setup drives the activity through create, start, resume and visible, so the screen is
		// bound and showing when it is returned.
		screen = Robolectric.buildActivity(InCallActivity.class, intent).setup();
		return screen.get();
	}

	private InCallActivity call(String number) {
		return open(new Intent(app, InCallActivity.class).putExtra(InCallActivity.EXTRA_CALL_OUTGOING_NUMBER, number));
	}

	/** Lets the stand-in SIP stack's thread and the main looper run until the call screen shows the status. */
	private void until(int status) throws Exception {
		// The string is resolved once; await then polls the status view until it shows that text.
		String expected = app.getString(status);
		await(() -> expected.equals(text(R.id.status)));
	}

	/** The stand-in stack's quality reports; the call screen has them too once the main looper has run. */
	public void onEventMainThread(SipCore.EVoiceQualityLevel level) {
		reported = level;
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.get().findViewById(id).performClick();
	}

	/** Presses the button of the dialog fragment shown under the tag. */
	private void press(String tag, String button) {
		DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		find(dialog.getDialog().getWindow().getDecorView(), button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, Object textOrType) {
		// Matches a view whose class equals the argument, or a TextView whose text equals it; a
		// Class argument never equals a String, so one walk finds a view either by type or by
		// label.
		if (textOrType.equals(view.getClass()) || view instanceof TextView && textOrType.equals(((TextView) view).getText().toString())) return view;
		// Depth first; for a leaf the loop condition is false at once, so a leaf that did not
		// match above returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), textOrType);
			if (found != null) return found;
		}
		return null;
	}

	private static JsonNode lastSummary() throws Exception {
		// Waits for at least one summary and returns the newest, since earlier calls in the same
		// test may have recorded their own.
		await(() -> !Backend.recorded("tgp.callSummaryEx").isEmpty());
		return Backend.recorded("tgp.callSummaryEx").get(Backend.recorded("tgp.callSummaryEx").size() - 1);
	}

	@Test
	public void outgoingCallWithMuteSpeakerHoldAndKeysEndsWithItsSummary() throws Exception {
		InCallActivity activity = call("02071234567");
		until(R.string.incallactivity_call_status_connected);
		// The ongoing-call title on the service's foreground notification shows that the screen
		// started the service in the foreground.
		assertEquals(app.getString(R.string.n1_1_notification_ongoingcall_title),
				shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
		assertEquals(app.getString(com.jalvador.smartcall.R.string.connection_status_good),
				text(com.jalvador.smartcall.R.id.vqi_animated_text));
		click(R.id.mute_button);
		click(R.id.speaker_button);
		click(R.id.dialer_button);
		// The third child of the dialer view is a row of keys; its second key is clicked, and the
		// idle below delivers what the click posted.
		ViewGroup keys = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.dialerView)).getChildAt(2);
		keys.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.get().isMute());
		// Read back from the shadow AudioManager, so it reflects what the screen and service set.
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		click(R.id.hold_button);
		until(R.string.incallactivity_call_status_hold);
		click(R.id.hold_button);
		until(R.string.incallactivity_call_status_connected);

		// Called directly rather than through a click, so no view is passed.
		activity.onRejectCallClicked(null);
		until(R.string.incallactivity_call_status_disconnected);
		assertTrue(activity.isFinishing());
		assertFalse(CallService.isCallRunning.get());
		JsonNode summary = lastSummary();
		assertEquals("02071234567", summary.path("remotenumber").asText());
		assertEquals("outgoing", summary.path("direction").asText());
		// A positive duration shows that connected time was counted.
		assertTrue(summary.path("voiceDuration").asLong() > 0);
	}

	@Test
	public void callLongerThanTheRatingThresholdOpensTheRatingScreenWhichSendsTheRating() throws Exception {
		InCallActivity activity = call("02071234567");
		until(R.string.incallactivity_call_status_connected);
		// The threshold resource is in seconds and the call's duration follows real time, so the
		// test sleeps for real; with a threshold of 10 this is 11 500 ms, which leaves a 1.5 s
		// margin.
		Thread.sleep(1000L * app.getResources().getInteger(R.integer.config_time_before_rating_screen) + 1500);
		activity.onRejectCallClicked(null);
		until(R.string.incallactivity_call_status_disconnected);
		Intent rating = shadowOf(activity).getNextStartedActivity();
		assertEquals(CallSummaryActivity.class.getName(), rating.getComponent().getClassName());

		ActivityController<CallSummaryActivity> summaryScreen = screens.open(CallSummaryActivity.class, rating);
		// the reasons offered for a rating load in the background
		await(() -> ReflectionHelpers.getField(summaryScreen.get(), "ratingReasons") != null);
		RatingBar stars = (RatingBar) find(summaryScreen.get().getWindow().getDecorView(), RatingBar.class);
		// Two right-key presses raise the rating by one step each, giving the 2 that the summary
		// later holds.
		stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		stars.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// After the rating, the summary screen starts the reasons screen for a result.
		Intent reasons = shadowOf(summaryScreen.get()).getNextStartedActivityForResult().intent;
		CallSummaryCommentActivity comment = screens.start(CallSummaryCommentActivity.class, reasons);
		ListView list = (ListView) find(comment.getWindow().getDecorView(), ListView.class);
		// Picks the first reason, which the summary later carries as ECHO.
		shadowOf(list).performItemClick(0);
		// Results are not passed between activities here, so the comment screen's result code and
		// intent are handed back by hand; this is what finishes the summary screen.
		shadowOf(summaryScreen.get()).receiveResult(reasons, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		assertTrue(summaryScreen.get().isFinishing());
		JsonNode summary = lastSummary();
		// The rating reaches the summary that is already recorded later on, so the same node is
		// polled until the field appears.
		await(() -> summary.has("quality_rating"));
		assertEquals(2, summary.path("quality_rating").asInt());
		assertEquals("ECHO", summary.path("rating_reasons").asText());
	}

	/** An incoming call as the app starts it; the stand-in stack's caller rings. */
	private InCallActivity ringing() throws Exception {
		// Cleared so that the next started activity is the call screen the incoming call opens.
		shadowOf(app).clearNextStartedActivities();
		CherryUtils.configureForIncomingCallAndStartCall(app, "+447700900456");
		InCallActivity activity = open(shadowOf(app).getNextStartedActivity());
		until(R.string.incallactivity_call_status_incoming_call);
		// The accept button is visible only while the call rings.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.accept).getVisibility());
		return activity;
	}

	@Test
	public void incomingCallIsAnsweredAndPutOnHoldWhenAMobileCallRings() throws Exception {
		InCallActivity activity = ringing();
		click(R.id.accept);
		until(R.string.incallactivity_call_status_connected);
		// the caller's number is local and there is a SIM, so the call can go over to the mobile network
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.findViewById(R.id.handover_button).isEnabled());
		// A ringing mobile call must put the VoIP call on hold.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING,
				"+447700900999");
		until(R.string.incallactivity_call_status_hold);
		activity.onRejectCallClicked(null);
		until(R.string.incallactivity_call_status_disconnected);
		assertEquals("incoming", lastSummary().path("direction").asText());
		// Once the call has ended, neither an ongoing-call notification nor a missed-call one
		// remains.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void unansweredIncomingCallIsNotifiedAsMissedButARefusedOneIsNot() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Refusing while it rings ends the call without a missed-call notification.
		ringing().onRejectCallClicked(null);
		until(R.string.incallactivity_call_status_disconnected);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		ringing();
		// the caller gives up before the call is answered
		SipCore.getInstance().onNativeSipStatus(487);
		SipCore.getInstance().onNativeCallEvent(SipCore.ECallState.eCSDisconnected.ordinal());
		until(R.string.incallactivity_call_status_disconnected);
		// get(0) relies on the refused call above having left no notification, as asserted.
		Notification missed = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notification_missed_call), shadowOf(missed).getContentTitle());
		assertEquals("+447700900456", shadowOf(missed).getContentText());
	}

	@Test
	public void incomingCallEndedBeforeItsInviteLeavesNoTimeoutBehind() throws Exception {
		shadowOf(app).clearNextStartedActivities();
		CherryUtils.configureForIncomingCallAndStartCall(app, "+447700900456");
		InCallActivity activity = open(shadowOf(app).getNextStartedActivity());
		// the caller gives up before the INVITE reaches the stack
		SipCore.getInstance().onNativeCallEvent(SipCore.ECallState.eCSDisconnected.ordinal());
		// Idling delivers the disconnect, and the screen finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// The screen is destroyed before its timeout runs; the test passes if running that timeout
		// on the closed screen throws nothing.
		close();
		// the invite's 12 s timeout shows no dialog on the closed screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
	}

	@Test
	public void emergencyNumberWithNoConnectionGoesToThePhoneDialer() throws Exception {
		// Stopping Peers removes the connection the call needs.
		Peers.stop();
		call("112");
		// The warning dialog appears only after the call attempt, so its fragment is awaited.
		await(() -> screen.get().getSupportFragmentManager().findFragmentByTag("FRAGMENT_WARNING_DIALOG") != null);
		press("FRAGMENT_WARNING_DIALOG", app.getString(android.R.string.ok));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:112", dial.getDataString());
	}

	@Test
	public void dialingOnAStoppedCallServiceDoesNothing() {
		// create followed by destroy leaves an instance that no longer runs; a call on it must not
		// mark a call as running.
		ServiceController<CallService> stopped = Robolectric.buildService(CallService.class).create().destroy();
		stopped.get().call("02071234567");
		assertFalse(CallService.isCallRunning.get());
	}

	@Test
	public void sipErrorsEndingACallShowTheirDialog() throws Exception {
		// Each number makes the call end with its own dialog, which press finds by tag and
		// dismisses.
		call("000404");
		until(R.string.incallactivity_call_status_disconnected);
		press("fragmentSipErrorDialog", app.getString(R.string.do_not_call));
		assertTrue(screen.get().isFinishing());

		call("000481");
		until(R.string.incallactivity_call_status_disconnected);
		press("fragmentCalleeHangupDialog", app.getString(android.R.string.ok));
		assertTrue(screen.get().isFinishing());

		// 516: the number is not verified any more, so the main screen signs out
		call("000516");
		until(R.string.incallactivity_call_status_disconnected);
		press("fragmentNotVerifiedDialog", app.getString(android.R.string.ok));
		// Signing out goes through the main screen, with extra_logout set.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("extra_logout", false));
	}

	@Test
	public void badVoiceQualityOffersTheHandoverToTheMobileNetwork() throws Exception {
		// Registered so that reported follows the stack's quality events.
		EventBus.getDefault().register(this);
		InCallActivity activity = call("02071234567");
		until(R.string.incallactivity_call_status_connected);
		// the stack's own first report (good), which must not come after the poor one below
		await(() -> reported == SipCore.EVoiceQualityLevel.eVQGreen);
		// Two seconds of looper time let the screen enable the handover button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.findViewById(R.id.handover_button).isEnabled());
		// Level 2 makes the indicator read poor and brings up the handover dialog.
		SipCore.getInstance().onNativeVQCEvent(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(com.jalvador.smartcall.R.string.connection_status_poor),
				text(com.jalvador.smartcall.R.id.vqi_animated_text));
		press("fragmentHandoverDialog", app.getString(R.string.call_popup_use_gsm));
		until(R.string.incallactivity_call_status_handover_done);
		Intent gsm = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		// The number is dialled in international form, and its + is encoded as %2B in the tel URI.
		assertEquals("tel:%2B442071234567", gsm.getData().toString());
		// the call screen hangs up the VoIP leg once the mobile call took over
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		until(R.string.incallactivity_call_status_disconnected);
		JsonNode summary = lastSummary();
		// The summary counts one successful handover and one handover trigger.
		assertEquals(1, summary.path("nbSuccessfulD2VHO").asInt());
		assertEquals(1, summary.path("handovertriggers").asInt());
	}
}
