package com.bw.sip;

import static org.junit.Assert.assertEquals;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipCoreTest {

	@After
	public void tearDown() {
		SipCore.getInstance().setDelegate(null);
		EventBus.getDefault().removeAllStickyEvents();
	}

	@Test
	public void nativeCallbacksReachDelegateAndStickyBus() {
		final List<Object> seen = new ArrayList<Object>();
		SipCore core = SipCore.getInstance();
		core.setDelegate(new SipCore.Delegate() {
			public void onCallStateChanged(SipCore.ECallManagerState s) { seen.add(s); }
			public void onStateChanged(SipCore.ECallState s) { seen.add(s); }
			public void onSipCodeReceived(int code) { seen.add(code); }
			public void onReleasableChanged(boolean releasable) { seen.add(releasable); }
		});

		core.onNativeCallManagerState(4);
		core.onNativeCallEvent(5);
		core.onNativeSipStatus(486);
		core.onNativeReleasableState(true);

		EventBus bus = EventBus.getDefault();
		assertEquals(SipCore.ECallManagerState.eSSRegistered, bus.getStickyEvent(SipCore.ECallManagerState.class));
		assertEquals(SipCore.ECallState.eCSConfirmed, bus.getStickyEvent(SipCore.ECallState.class));
		assertEquals("Busy Here", bus.getStickyEvent(SipCode.class).getMessage());
		assertEquals(SipCore.EReleasableState.eRSReleasable, bus.getStickyEvent(SipCore.EReleasableState.class));
		assertEquals("[eSSRegistered, eCSConfirmed, 486, true]", seen.toString());
	}

	@Test
	public void voiceQualityStartsAtMinusOneAndGoesToBusOnly() {
		SipCore.getInstance().onNativeVQCEvent(-1);
		assertEquals(SipCore.EVoiceQualityLevel.eVQUnknown, EventBus.getDefault().getStickyEvent(SipCore.EVoiceQualityLevel.class));
		SipCore.getInstance().onNativeVQCEvent(3);
		assertEquals(SipCore.EVoiceQualityLevel.eVQBlack, EventBus.getDefault().getStickyEvent(SipCore.EVoiceQualityLevel.class));
	}
}
