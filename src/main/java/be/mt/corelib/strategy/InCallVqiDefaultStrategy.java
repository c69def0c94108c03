/*
 * Maps each voice-quality level to a VqiView state and, in the same call, starts or stops a blink
 * animation on the handover button, so every update both redraws the indicator and settles the
 * blinking.
 */
package be.mt.corelib.strategy;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import be.mt.corelib.view.HandoverButton;
import be.mt.corelib.view.VqiView;

import com.bw.sip.SipCore;

/**
 * Green is good, orange a warning, red and black bad. While the quality is bad an enabled handover
 * button blinks to suggest moving the call to GSM; clicking it stops the blinking.
 */
public class InCallVqiDefaultStrategy implements InCallVqiStrategy {

	private static final long BLINK_MILLIS = 500;

	@Override
	public void update(SipCore.EVoiceQualityLevel level, boolean inCall, VqiView view, HandoverButton handoverButton) {
		boolean bad = false;
		switch (level) {
		case eVQGreen:
			view.setState(VqiView.State.VQI_GOOD);
			break;
		case eVQOrange:
			view.setState(VqiView.State.VQI_WARNING);
			break;
		case eVQRed:
		case eVQBlack:
			view.setState(VqiView.State.VQI_BAD);
			bad = true;
			break;
		// Any other level shows VQI_CONNECTING while in a call, otherwise VQI_PENDING.
		default:
			view.setState(inCall ? VqiView.State.VQI_CONNECTING : VqiView.State.VQI_PENDING);
			break;
		}

		if (handoverButton != null) {
			if (bad && handoverButton.isEnabled()) {
				// Starts only when no animation is set, so repeated bad updates keep the running
				// blink instead of restarting it.
				if (handoverButton.getAnimation() == null) {
					// Fades between full and 30% opacity; REVERSE with INFINITE repeats makes one
					// fade down and back up take 2 x 500 ms.
					Animation blink = new AlphaAnimation(1.0f, 0.3f);
					blink.setDuration(BLINK_MILLIS);
					blink.setRepeatMode(Animation.REVERSE);
					blink.setRepeatCount(Animation.INFINITE);
					handoverButton.startAnimation(blink);
				}
			} else {
				// Quality that is no longer bad, or a disabled button, removes the blink.
				handoverButton.clearAnimation();
			}
		}
	}
}
