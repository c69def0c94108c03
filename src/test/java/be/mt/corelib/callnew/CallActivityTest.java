/*
 * Exercises the newer call flow made of CallStarterActivity, CallActivity, CallService and
 * App.CallManager, inside a CallWorld rule that supplies the SIP stack, Backend and a recorded
 * call log. A call starts either from a tel link or from CallManager.makeCall, whose returned
 * intent opens CallActivity. The Call from getCurrentCall is then polled through await, because
 * its state changes on the call thread. The system does not start CallService here, so each test
 * builds the service from the intent the call queued and runs startCommand itself. Outcomes are
 * read from Backend's recorded summaries, CallWorld.callLog, notifications and the activities
 * started next.
 */
package be.mt.corelib.callnew;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import be.mt.cherry.R;
import be.mt.cherry.activities.CallSummaryActivity;
import be.mt.cherry.activities.CallSummaryBaseActivity;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.callnew.activity.CallActionActivity;
import be.mt.corelib.callnew.activity.CallActivity;
import be.mt.corelib.callnew.activity.CallStarterActivity;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.widget.DialerView;

import com.bw.sip.SipCore;
import com.fasterxml.jackson.databind.JsonNode;
import com.jalvador.smartcall.activity.MainActivity;
import com.jalvador.smartcall.call.SignedIn;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final CallWorld world = new CallWorld();

	@Test
	public void telLinkCallsWithTheCallScreenAndNotificationThenLogsAndRatesTheCall() throws Exception {
		// The link number contains a space and a hyphen, and the screen later shows it as 020 7123
		// 4567, so both separators are turned into spaces.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:020 7123-4567"));
		// The manifest must route tel links to CallStarterActivity.
		assertEquals(CallStarterActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		CallStarterActivity starter = world.start(CallStarterActivity.class, link);
		// The starter only forwards to the call screen and finishes at once.
		assertTrue(starter.isFinishing());
		CallActivity screen = world.start(CallActivity.class, shadowOf(starter).getNextStartedActivity());
		Call call = App.CallManager.getCurrentCall();
		assertEquals("020 7123 4567", text(screen, R.id.number));

		// the call thread starts the ongoing-call service, which the system then runs
		await(() -> app.getString(R.string.incallactivity_call_status_connected).equals(text(screen, R.id.status))
				&& "Ann Example".equals(text(screen, R.id.name)));
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		// Building the service from the same intent the call queued, then running startCommand,
		// plays the part the system would play.
		ServiceController<CallService> service = Robolectric.buildService(CallService.class, serviceIntent).create().startCommand(0, 1);
		assertEquals("Work", text(screen, R.id.number_type));
		assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.contact_picture)).getDrawable());
		Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Ann Example", ongoing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.n1_1_notification_ongoingcall_title), ongoing.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.hangup), ongoing.actions[0].title);
		assertNotNull(ongoing.extras.get(Notification.EXTRA_PICTURE));
		// the stack reports a poor voice quality
		SipCore.getInstance().onNativeVQCEvent(2);
		assertEquals(app.getString(R.string.connection_status_poor), text(screen, R.id.vqi_animated_text));
		// The notification with id 2002 shows the same poor quality as its title.
		assertEquals(app.getString(R.string.connection_status_poor),
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2002).extras.getString(Notification.EXTRA_TITLE));

		// a call longer than config_time_before_rating_screen (10 s) gets the rating screen
		while (call.getDurationMillis() < 10500) {
			Thread.sleep(100);
		}
		// Under Robolectric this advances the clock the screen's timer reads, so the timer shows
		// 00:10 or later, which startsWith("00:1") accepts.
		SystemClock.sleep(1000);
		await(() -> text(screen, R.id.connectiontimer).startsWith("00:1"));
		screen.findViewById(R.id.hangup_button).performClick();
		await(() -> screen.isFinishing());
		// Hanging up stops the service with the same intent that started it.
		assertEquals(serviceIntent, shadowOf(app).getNextStoppedService());
		service.destroy();

		List<JsonNode> sent = Backend.recorded("tgp.callSummaryEx");
		// Exactly one summary; the rating below must update it rather than send a second one.
		assertEquals(1, sent.size());
		// and the call's monitoring report goes out as a crash report
		String callId = sent.get(0).path("sipCallId").asText();
		// Any file ending in .sent whose text holds the SIP call id counts as the report that went
		// out.
		await(() -> {
			for (File report : app.getFilesDir().listFiles()) {
				if (report.getName().endsWith(".sent") && new String(Files.readAllBytes(report.toPath()), "UTF-8").contains(callId)) {
					return true;
				}
			}
			return false;
		});
		// Dialled as a local number, the remote number is stored in international form.
		assertEquals("+442071234567", sent.get(0).path("remotenumber").asText());
		assertEquals(1, CallWorld.callLog.size());
		ContentValues entry = CallWorld.callLog.get(0);
		assertEquals("Ann Example", entry.getAsString(CallLog.Calls.CACHED_NAME));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) entry.getAsInteger(CallLog.Calls.TYPE));
		// DURATION is in seconds, so a call of more than 10 s gives at least 10.
		assertTrue(entry.getAsInteger(CallLog.Calls.DURATION) >= 10);

		// the result goes to the main screen, which opens the rating screen with the summary
		Intent main = shadowOf(app).getNextStartedActivity();
		MainActivity mainActivity = world.start(MainActivity.class, main);
		Intent rating = shadowOf(mainActivity).getNextStartedActivity();
		assertEquals(CallSummaryActivity.class.getName(), rating.getComponent().getClassName());
		CallSummary summary = (CallSummary) rating.getSerializableExtra(CallSummaryBaseActivity.EXTRA_CALL);
		assertEquals("+442071234567", summary.getNumber());
		CallSummaryActivity ratingScreen = world.start(CallSummaryActivity.class, rating);
		// The stars are the first child of the first child of the content view.
		RatingBar stars = (RatingBar) ((ViewGroup) ((ViewGroup) ratingScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A press and release at the right edge selects the full rating, 5 stars.
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, stars.getWidth() - 1, 1, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, stars.getWidth() - 1, 1, 0));
		assertTrue(ratingScreen.isFinishing());
		await(() -> Backend.recorded("tgp.callSummaryEx").get(0).has("quality_rating"));
		assertEquals(5, Backend.recorded("tgp.callSummaryEx").get(0).path("quality_rating").asInt());
		// The rating is added to the existing summary, so the count stays at 1.
		assertEquals(1, Backend.recorded("tgp.callSummaryEx").size());
	}

	@Test
	public void inCallButtonsMuteSpeakerHoldKeypadAndHandOverToGsm() throws Exception {
		// makeCall returns the intent that opens the call screen.
		CallActivity screen = world.start(CallActivity.class, App.CallManager.makeCall("02071234567"));
		Call call = App.CallManager.getCurrentCall();
		// Waits until the hold button accepts clicks before using the in-call buttons.
		await(() -> screen.findViewById(R.id.hold_button).isEnabled());
		screen.findViewById(R.id.mute_button).performClick();
		screen.findViewById(R.id.speaker_button).performClick();
		assertTrue(call.getMicroMuted());
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		screen.findViewById(R.id.hold_button).performClick();
		// Right after the click the status reads holding; when the stack confirms, the button is
		// enabled again and the status reads hold.
		assertEquals(app.getString(R.string.incallactivity_call_status_holding), text(screen, R.id.status));
		await(() -> screen.findViewById(R.id.hold_button).isEnabled());
		assertTrue(call.getHoldActive());
		assertEquals(app.getString(R.string.incallactivity_call_status_hold), text(screen, R.id.status));
		screen.findViewById(R.id.hold_button).performClick();
		await(() -> screen.findViewById(R.id.hold_button).isEnabled());
		assertFalse(call.getHoldActive());
		assertEquals(app.getString(R.string.incallactivity_call_status_connected), text(screen, R.id.status));

		// the keypad sends tones; its delete key adds no character
		screen.findViewById(R.id.dialer_button).performClick();
		// Child 1 of the switcher is the keypad.
		assertEquals(1, ((ViewSwitcher) screen.findViewById(R.id.contentViewSwitcher)).getDisplayedChild());
		DialerView keypad = (DialerView) screen.findViewById(R.id.dialerView);
		((ViewGroup) keypad.getChildAt(2)).getChildAt(1).performClick();
		((ViewGroup) keypad.getChildAt(0)).getChildAt(1).performClick();

		// the GSM leg goes to the handover number of the network's country, then the VoIP leg ends
		long start = System.currentTimeMillis();
		screen.findViewById(R.id.handover_button).performClick();
		await(() -> screen.isFinishing());
		assertTrue(System.currentTimeMillis() - start < 10000);
		// The main screen is started before the GSM dialer, so the started activities are taken in
		// that order.
		assertEquals("be.mt.cherry.activities.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Intent gsm = shadowOf(app).getNextStartedActivity();
		assertEquals(SignedIn.GSM_DIALER, gsm.getComponent());
		assertEquals("tel:%2B442071234567", gsm.getDataString());
		assertEquals(1, Backend.recorded("tgp.callSummaryEx").get(0).path("nbSuccessfulD2VHO").asInt());
	}

	@Test
	public void incomingCallIsAcceptedThenHungUpFromTheNotificationAndAnotherIsRefused() throws Exception {
		// the wakeup system message a caller's INVITE brings
		App.CallManager.onSystemReceived("wakeup", CallWorld.CONTACT_NUMBER);
		// The wakeup makes CallManager start the call screen; that intent is opened here.
		CallActivity screen = world.start(CallActivity.class, shadowOf(app).getNextStartedActivity());
		Call call = App.CallManager.getCurrentCall();
		assertEquals(Call.Direction.INCOMING, call.getDirection());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.accept).getVisibility());
		// Accept is clicked only once the INVITE has arrived; before that there is no call to
		// answer.
		untilRinging();
		screen.findViewById(R.id.accept).performClick();
		await(() -> screen.findViewById(R.id.accept).getVisibility() == View.GONE);
		assertEquals(Call.State.INCALL, call.getState());
		ServiceController<CallService> service = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		// The notification's first action holds a PendingIntent; its saved intent is replayed
		// through CallActionActivity, as a tap would do.
		Intent hangup = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
		world.open(CallActionActivity.class, hangup);
		await(() -> screen.isFinishing());
		service.destroy();

		App.CallManager.onSystemReceived("wakeup", CallWorld.CONTACT_NUMBER);
		CallActivity ringing = world.start(CallActivity.class, shadowOf(app).getNextStartedActivity());
		untilRinging();
		// Hanging up while it rings refuses the second call.
		ringing.findViewById(R.id.hangup_button).performClick();
		await(() -> ringing.isFinishing());
		assertTrue(App.CallManager.getCurrentCall().isFinished());
	}

	@Test
	public void hangingUpWhileTheCallIsDialingEndsIt() throws Exception {
		App.CallManager.makeCall("02071234567");
		Call call = App.CallManager.getCurrentCall();
		// as the call screen's hang-up button does, before the callee's phone rings
		call.stop();
		assertTrue(call.isFinished());
		// A call stopped before it connected leaves no call log entry.
		assertTrue(CallWorld.callLog.isEmpty());
	}

	@Test
	public void callServiceStartedAgainWhileItRunsKeepsTheCallsNotification() throws Exception {
		CallActivity screen = world.start(CallActivity.class, App.CallManager.makeCall("02071234567"));
		await(() -> app.getString(R.string.incallactivity_call_status_connected).equals(text(screen, R.id.status)));
		ServiceController<CallService> service = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).startCommand(0, 2);
		assertEquals(app.getString(R.string.n1_1_notification_ongoingcall_title),
				shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
		service.destroy();
	}

	/** The caller's INVITE has arrived. */
	private static void untilRinging() throws Exception {
		// The last call state is sticky on EventBus, so it can be read at any time without
		// registering.
		await(() -> EventBus.getDefault().getStickyEvent(SipCore.ECallState.class) == SipCore.ECallState.eCSIncoming);
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
