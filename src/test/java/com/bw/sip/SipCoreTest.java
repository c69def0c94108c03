/*
 * Drives SipCore through its native callback entry points and its stack commands, and observes it
 * through the Delegate and the EventBus. record installs a delegate that appends each callback
 * value to a list in arrival order. await polls that list while running the main looper, so a test
 * can wait for the nth occurrence of a value before its next command. tearDown clears the delegate
 * and sticky events because SipCore is a process-wide singleton.
 */
package com.bw.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import be.mt.corelib.model.CallSummary;

import com.jalvador.smartcall.TestAccounts;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipCoreTest {

	@After
	public void tearDown() {
		// A delegate left on the singleton would keep recording into a finished test's list.
		SipCore.getInstance().setDelegate(null);
		EventBus.getDefault().removeAllStickyEvents();
	}

	private static List<Object> record() {
		// Callbacks arrive from the stack's event thread, so the list is synchronized and await
		// reads it under the same lock.
		final List<Object> seen = Collections.synchronizedList(new ArrayList<Object>());
		SipCore.getInstance().setDelegate(new SipCore.Delegate() {
			public void onCallStateChanged(SipCore.ECallManagerState s) { seen.add(s); }
			public void onStateChanged(SipCore.ECallState s) { seen.add(s); }
			public void onSipCodeReceived(int code) { seen.add(code); }
			public void onReleasableChanged(boolean releasable) { seen.add(releasable); }
		});
		return seen;
	}

	/** Waits for the stand-in stack's event thread to deliver the given callback for the nth time. */
	static void await(List<Object> seen, Object event, int nth) throws Exception {
		TestAccounts.await(() -> {
			synchronized (seen) {
				// Counts equal values, so waiting for eCSConfirmed a second time passes only after
				// hold and unhold have brought the call back.
				return Collections.frequency(seen, event) >= nth;
			}
		});
	}

	@Test
	public void nativeCallbacksReachDelegateAndStickyBus() {
		List<Object> seen = record();
		SipCore core = SipCore.getInstance();

		// Raw ints map to enum values: 4 gives eSSRegistered, 5 gives eCSConfirmed, 486 gives a
		// SipCode whose message is Busy Here, and true gives eRSReleasable.
		core.onNativeCallManagerState(4);
		core.onNativeCallEvent(5);
		core.onNativeSipStatus(486);
		core.onNativeReleasableState(true);

		EventBus bus = EventBus.getDefault();
		assertEquals(SipCore.ECallManagerState.eSSRegistered, bus.getStickyEvent(SipCore.ECallManagerState.class));
		assertEquals(SipCore.ECallState.eCSConfirmed, bus.getStickyEvent(SipCore.ECallState.class));
		assertEquals("Busy Here", bus.getStickyEvent(SipCode.class).getMessage());
		assertEquals(SipCore.EReleasableState.eRSReleasable, bus.getStickyEvent(SipCore.EReleasableState.class));
		// The delegate gets the raw code and boolean, while the bus holds SipCode and
		// EReleasableState objects.
		assertEquals("[eSSRegistered, eCSConfirmed, 486, true]", seen.toString());
	}

	@Test
	public void voiceQualityStartsAtMinusOneAndGoesToBusOnly() {
		// -1 maps to eVQUnknown and 3 to eVQBlack. No delegate method carries voice quality, so
		// only the sticky event shows it.
		SipCore.getInstance().onNativeVQCEvent(-1);
		assertEquals(SipCore.EVoiceQualityLevel.eVQUnknown, EventBus.getDefault().getStickyEvent(SipCore.EVoiceQualityLevel.class));
		SipCore.getInstance().onNativeVQCEvent(3);
		assertEquals(SipCore.EVoiceQualityLevel.eVQBlack, EventBus.getDefault().getStickyEvent(SipCore.EVoiceQualityLevel.class));
	}

	@Test
	public void standInStackPlaysOutgoingCallHoldAndHangup() throws Exception {
		List<Object> seen = record();
		SipCore core = SipCore.getInstance();
		SipSettings settings = new SipSettings();
		settings.server = "sip.example";
		settings.port = 5061;
		settings.useTls = settings.useSrtp = true;
		assertTrue(core.init0(settings));
		core.call0("3225550100");
		// Each command waits for its resulting state before the next one, because the stack
		// reports states on its own thread.
		await(seen, SipCore.ECallState.eCSConfirmed, 1);
		core.hold0();
		await(seen, SipCore.ECallState.eCSHold, 1);
		core.unhold0();
		await(seen, SipCore.ECallState.eCSConfirmed, 2);
		assertEquals("3225550100", core.getRemoteNumber0());
		core.hangup0();
		// Releasable true is the last callback after hangup, so waiting for it means the call has
		// ended before its summary is read.
		await(seen, true, 1);
		CallSummary summary = new CallSummary();
		// The summary is filled before destroy0 tears the stack down.
		core.fillCallSummary0(summary);
		core.destroy0();
		// Each outgoing call first reports releasable false, then codes 100 and 180 with their
		// states, before 200 and confirmed.
		assertEquals("[false, eSSCreated, eSSInitialized, false, eCSCalling, 100, eCSEarly, 180, eCSConnecting, 200, eCSConfirmed, "
				+ "eCSHolding, eCSHold, eCSUnholding, eCSConfirmed, eCSHangup, eCSDisconnected, true]", seen.toString());
		assertEquals("3225550100", summary.getNumber());
		assertEquals(5061, summary.getSipServerPort());
		assertTrue(summary.isCrypted() && !summary.isIncoming() && summary.getSipCallId().endsWith("@sip.example"));
		assertTrue(summary.getEndTimestamp() - summary.getStartTimestamp() >= 0);
		assertEquals(SipCore.EVoiceQualityLevel.eVQGreen, EventBus.getDefault().getStickyEvent(SipCore.EVoiceQualityLevel.class));
	}

	@Test
	public void standInStackRefusedIncomingCallAndFailedOutgoingCall() throws Exception {
		List<Object> seen = record();
		SipCore core = SipCore.getInstance();
		SipSettings settings = new SipSettings();
		settings.server = "sip.example";
		core.init0(settings);
		// Registering makes the stack report eSSRegistering and eSSRegistered, followed by an
		// incoming call.
		core.register0(true);
		await(seen, SipCore.ECallState.eCSIncoming, 1);
		assertEquals("+447700900456", core.getRemoteNumber0());
		core.refuse0();
		await(seen, true, 1);
		// The call to 000486 goes from 100 straight to 486 and disconnected, with no early or
		// confirmed state.
		core.call0("000486");
		// The second true is the failed call's release, and the first came from the refused call.
		await(seen, true, 2);
		core.destroy0();
		assertEquals("[false, eSSCreated, eSSInitialized, eSSRegistering, eSSRegistered, eCSIncoming, eCSDisconnected, true, "
				+ "false, eCSCalling, 100, 486, eCSDisconnected, true]", seen.toString());
	}
}
