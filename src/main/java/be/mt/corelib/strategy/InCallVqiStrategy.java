/*
 * Each update call carries the level, whether a call is up, and the views to change.
 */
package be.mt.corelib.strategy;

import be.mt.corelib.view.HandoverButton;
import be.mt.corelib.view.VqiView;

import com.bw.sip.SipCore;

/**
 * Shows a voice quality level on the call screen. handoverButton may be null.
 */
public interface InCallVqiStrategy {

	void update(SipCore.EVoiceQualityLevel level, boolean inCall, VqiView view, HandoverButton handoverButton);
}
