/*
 * GOOD only when NetworkUtil reports the state CONNECTED; every other state gives BAD, never OK.
 */
package be.mt.cherry.supportwizard;

import android.content.Context;

import be.mt.cherry.util.NetworkUtil;

/**
 * Does the network reach the internet (no captive portal)?
 */
public class InternetAccessTask extends WizardTask {

	@Override
	public Result run(Context context) {
		return NetworkUtil.checkInternetConnection(context, false) == NetworkUtil.InternetConnectionState.CONNECTED
				? Result.GOOD : Result.BAD;
	}
}
