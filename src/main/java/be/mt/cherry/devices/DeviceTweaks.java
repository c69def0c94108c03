/*
 * Runs per-device adjustments after sign-in; the only one applied is the volume level check.
 */
package be.mt.cherry.devices;

import android.content.Context;

import be.mt.cherry.util.CherryUtils;

/**
 * Per-device settings applied once the user is signed in.
 */
public class DeviceTweaks {

	public static void applyInitialDeviceTweaks(Context context) {
		// audio level adjustments for this model
		CherryUtils.checkForVolumeLevels(context);
	}
}
