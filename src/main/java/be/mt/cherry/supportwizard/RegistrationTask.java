/*
 * Turns a registration attempt by a fresh SipTestUtils into GOOD or BAD; it never yields OK.
 */
package be.mt.cherry.supportwizard;

import android.content.Context;

import be.mt.corelib.util.SipTestUtils;

/**
 * Can the SIP stack register with the stored settings?
 */
public class RegistrationTask extends WizardTask {

	@Override
	public Result run(Context context) {
		return new SipTestUtils().sipRegistrationWorks(context) ? Result.GOOD : Result.BAD;
	}
}
