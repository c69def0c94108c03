/*
 * Maps NetworkUtil.hasIpNetworkForCalls to GOOD or BAD; it never returns OK, so the step is pass
 * or fail.
 */
package be.mt.cherry.supportwizard;

import android.content.Context;

import be.mt.cherry.util.NetworkUtil;

/**
 * Is there a network the settings allow calls on?
 */
public class NetworkConnectionTask extends WizardTask {

	@Override
	public Result run(Context context) {
		return NetworkUtil.hasIpNetworkForCalls(context) ? Result.GOOD : Result.BAD;
	}
}
