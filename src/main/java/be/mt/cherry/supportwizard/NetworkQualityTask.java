/*
 * Grades the current Wi-Fi RSSI into GOOD, OK or BAD for the support wizard.
 */
package be.mt.cherry.supportwizard;

import android.content.Context;
import android.net.wifi.WifiManager;

import be.mt.cherry.util.NetworkUtil;

/**
 * Wi-Fi signal strength in three levels; no Wi-Fi counts as BAD.
 */
public class NetworkQualityTask extends WizardTask {

	@Override
	public Result run(Context context) {
		if (!NetworkUtil.hasWifi(context)) {
			return Result.BAD;
		}
		// calculateSignalLevel with 3 levels yields 0 to 2: 2 is GOOD, 1 is OK and 0 is BAD.
		switch (WifiManager.calculateSignalLevel(NetworkUtil.getWifiRssi(context), 3)) {
		case 2:
			return Result.GOOD;
		case 1:
			return Result.OK;
		default:
			return Result.BAD;
		}
	}
}
