/*
 * Reuses the outgoing call check of EasterEggInterceptor, which signals a matching code by
 * throwing CallException.
 */
package be.mt.corelib.call;

import android.content.Context;
import android.content.Intent;

import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.interceptor.EasterEggInterceptor;

/**
 * Hidden dial codes of the decision-maker flow: the codes of {@link EasterEggInterceptor}, run at
 * once.
 */
public class DebugCommand {

	/**
	 * @return true when the code was consumed: its screen, if any, is started.
	 */
	public boolean execute(Context context, String code) {
		try {
			// A normal return means the code matched nothing, so false is returned. A caught
			// exception returns true even when it carries no intent to start.
			new EasterEggInterceptor(context).quickCheckOutgoing(code);
		} catch (CallException e) {
			Intent intent = e.getIntent();
			if (intent != null) {
				context.startActivity(intent);
			}
			return true;
		}
		return false;
	}
}
