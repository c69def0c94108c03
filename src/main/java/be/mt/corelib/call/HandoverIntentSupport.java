/*
 * handoverToGSM starts the GSM leg and marks an attempt as pending; the SIP side then reports
 * onHandoverToGSMComplete or onHandoverToGSMFailed, and both clear the pending flag. All state is
 * guarded by the object's lock, and updateCallSummary copies the three counters at the end of a
 * call.
 */
package be.mt.corelib.call;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import be.mt.cherry.CherryLocationManager;
import be.mt.cherry.R;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.util.DebugLog;

/**
 * Moves a VoIP call to GSM by dialling the handover number of the current network: the platform
 * then joins both legs. Tracks the attempt and counts the outcome for the call summary.
 */
public class HandoverIntentSupport {

	private final Context mContext;
	private final Handler mHandler;

	private boolean mHandingOver = false;
	private boolean mComplete = false;
	/**
	 * Counts every request, including those refused before dialling. For example, one refusal for
	 * roaming and one successful handover give 2 triggers, 1 success and 0 failures.
	 */
	private int mTriggers = 0;
	private int mSucceeded = 0;
	private int mFailed = 0;

	/**
	 * handler: a main thread handler, used to tell the user about failures.
	 */
	public HandoverIntentSupport(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Places the GSM leg. Returns false, without dialling, when there is no usable SIM, when
	 * roaming is not allowed and the phone roams, or when no handover number fits the network.
	 */
	public synchronized boolean handoverToGSM(boolean allowRoaming, int callDirection) {
		mTriggers++;
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Checked first, so no handover number is looked up without a ready SIM, or while roaming
		// when roaming is forbidden.
		if (tm.getSimState() != TelephonyManager.SIM_STATE_READY || (!allowRoaming && tm.isNetworkRoaming())) {
			DebugLog.i(DebugLog.LogCategory.Handover, "no handover: GSM not usable");
			return false;
		}
		String number = new CherryLocationManager(mContext).getHandoverNumberToGSM(mContext);
		if (number == null) {
			DebugLog.i(DebugLog.LogCategory.Handover, "no handover number for this network");
			return false;
		}
		// A callDirection of 1 is logged as incoming; any other value is logged as outgoing.
		DebugLog.i(DebugLog.LogCategory.Handover, "handover of " + (callDirection == 1 ? "incoming" : "outgoing") + " call to " + number);
		// Uri.encode escapes characters such as '#' that would otherwise cut the tel: number
		// short.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		// Set only after the dial intent is sent, so a refused request never leaves a pending
		// attempt.
		mHandingOver = true;
		mComplete = false;
		return true;
	}

	public synchronized boolean isHandingOverToGSM() {
		return mHandingOver;
	}

	public synchronized boolean isHandOverToGSMComplete() {
		return mComplete;
	}

	/**
	 * The SIP side has handed the call over.
	 */
	public synchronized void onHandoverToGSMComplete() {
		// A completion without a pending attempt is not counted, so a repeated report counts only
		// once.
		if (mHandingOver) {
			mSucceeded++;
		}
		mHandingOver = false;
		mComplete = true;
	}

	/**
	 * The GSM leg ended before the handover completed.
	 */
	public synchronized void onHandoverToGSMFailed() {
		mHandingOver = false;
		mComplete = false;
		// Counted even when no attempt is pending.
		mFailed++;
		// Posted through the handler, so the toast shows on the main thread whichever thread
		// reports the failure.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, R.string.handover_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	public synchronized void updateCallSummary(CallSummary summary) {
		summary.setNumberOfHandoverTriggers(mTriggers);
		summary.setNumberOfSuccessfulHandoversToGsm(mSucceeded);
		summary.setNumberOfFailedHandoversToGsm(mFailed);
	}
}
