/*
 * Moves an ongoing SIP call onto the cellular network. handoverToGSM checks telephony, starts a
 * phone call to the handover number, asks SipCore to hand over and then waits on this object's
 * monitor for up to the timeout. notifyStateChanged, fed with call state changes, sets the done
 * flag and wakes the waiter on handover done, and wakes it without setting the flag on disconnect.
 * Both methods synchronize on the same instance, and wait releases the monitor so the notification
 * can get in. Any outcome other than done ends in a HandoverException with reason UNKNOWN.
 */
package be.mt.corelib.callnew.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import be.mt.cherry.CherryLocationManager;
import be.mt.corelib.util.DebugLog;

import com.bw.sip.SipCore;

import java.util.List;

public class HandoverHelper {

	/**
	 * 20 * 1000 = 20000 ms, that is 20 seconds.
	 */
	private static final long DEFAULT_TIMEOUT_MILLIS = 20 * 1000;
	private static final String PHONE_DATA_PREFIX = "tel:";

	private final SipCore mCore;
	private final Context mContext;
	private final long mTimeout;
	/**
	 * Set only by notifyStateChanged and never reset, so once true every later handoverToGSM skips
	 * the wait.
	 */
	private boolean mHandoverDone = false;

	public HandoverHelper(SipCore core, Context context) {
		mCore = core;
		mContext = context;
		mTimeout = DEFAULT_TIMEOUT_MILLIS;
	}

	public HandoverHelper(SipCore core, Context context, long timoutMillis) {
		mCore = core;
		mContext = context;
		mTimeout = timoutMillis;
	}

	public boolean getHandoverDone() {
		return mHandoverDone;
	}

	public synchronized void handoverToGSM() throws HandoverException {
		checkTelephony();
		callOnGSM();
		mCore.handover0();

		// A timeout of 0 makes wait block until notified, with no time limit.
		try {
			// The stack may report the handover done within handover0, before this wait.
			if (!mHandoverDone)
				wait(mTimeout);
		} catch (InterruptedException e) {
			DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- HANDOVER_TIMEOUT");
		}

		// Reached after done, disconnect, timeout or interrupt; only done avoids the exception.
		if (!mHandoverDone) {
			throw new HandoverException(HandoverException.Reason.UNKNOWN);
		}
	}

	public synchronized void notifyStateChanged(SipCore.ECallState state) {
		if (state == SipCore.ECallState.eCSHandoverDone) {
			mHandoverDone = true;
			notify();
		}

		// Wakes the waiter without setting the flag, so handoverToGSM fails at once instead of
		// waiting out the timeout.
		if (state == SipCore.ECallState.eCSDisconnected) {
			notify();
		}
	}

	private void callOnGSM() {
		// The number comes from CherryLocationManager and is encoded before the tel: prefix is
		// added.
		String handoverNumber = new CherryLocationManager(mContext).getHandoverNumberToGSM(mContext);

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(PHONE_DATA_PREFIX + Uri.encode(handoverNumber)));

		// The first activity that resolves the call intent is set as an explicit component, so the
		// call goes straight to it.
		List<ResolveInfo> callAppsList = mContext.getPackageManager().queryIntentActivities(intent, 0);
		ResolveInfo info = callAppsList.get(0);
		intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
		mContext.startActivity(intent);
	}

	/**
	 * Checks run in order: no telephony service or a SIM that is not ready give NO_TELEPHONY, and
	 * roaming gives ROAMING.
	 */
	private void checkTelephony() throws HandoverException {
		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephony == null) {
			throw new HandoverException(HandoverException.Reason.NO_TELEPHONY);
		}

		if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
			throw new HandoverException(HandoverException.Reason.NO_TELEPHONY);
		}

		if (telephony.isNetworkRoaming()) {
			throw new HandoverException(HandoverException.Reason.ROAMING);
		}
	}

	public static class HandoverException extends Exception {
		private static final long serialVersionUID = 1L;

		private final Reason mReason;

		public HandoverException(Reason reason) {
			mReason = reason;
		}

		public Reason getReason() {
			return mReason;
		}

		public enum Reason {
			NO_TELEPHONY,
			ROAMING,
			UNKNOWN
		}
	}
}
