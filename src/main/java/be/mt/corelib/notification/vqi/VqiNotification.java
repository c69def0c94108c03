/*
 * The voice quality display contract: update receives each new level and cancel removes the
 * display.
 */
package be.mt.corelib.notification.vqi;

import com.bw.sip.SipCore;

/**
 * Shows the voice quality of the running call outside the call screen.
 */
public interface VqiNotification {

	void update(SipCore.EVoiceQualityLevel level);

	void cancel();
}
