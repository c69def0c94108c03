/*
 * Sets up the shared SipCore singleton, asks it to register, and waits on a latch that onEvent
 * releases when EventBus delivers eSSRegistered; teardown always unregisters and destroys the
 * core.
 */
package be.mt.corelib.util;

import android.content.Context;

import com.bw.sip.SipCore;
import com.bw.sip.SipSettings;
import com.bw.sip.SipSettingsFactory;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tries one SIP registration with the stored settings. Blocks for up to REGISTER_TIMEOUT_SECONDS,
 * so it must not run on the UI thread, nor during a call: it destroys the SIP stack afterwards.
 */
public class SipTestUtils {

	private static final int REGISTER_TIMEOUT_SECONDS = 15;

	/**
	 * Counted down once and never reset, so a second call on the same instance returns true
	 * without waiting; use one instance per check.
	 */
	private final CountDownLatch mRegistered = new CountDownLatch(1);

	public boolean sipRegistrationWorks(Context context) {
		SipSettings settings = SipSettingsFactory.createSipSettings(context);
		if (settings == null) {
			return false;
		}
		SipCore core = SipCore.getInstance();
		// Subscribing before register means a fast registration event is not missed.
		EventBus.getDefault().register(this);
		try {
			if (!core.init(settings) || !core.register(true)) {
				return false;
			}
			// await returns false when 15 seconds pass without the event.
			return mRegistered.await(REGISTER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		} finally {
			// Runs on every path, including the early false returns after a failed init or
			// register.
			EventBus.getDefault().unregister(this);
			core.register(false);
			core.destroy();
		}
	}

	/**
	 * EventBus delivers the call manager states that SipCore posts.
	 */
	public void onEvent(SipCore.ECallManagerState state) {
		if (state == SipCore.ECallManagerState.eSSRegistered) {
			mRegistered.countDown();
		}
	}
}
