/*
 * Decides how an outgoing call proceeds once CallDecisionMaker reports on the dialed number. This
 * activity is passed to CallDecisionMaker as its listener, so the maker calls back into it. When a
 * car Bluetooth connection is reported, the number is denied with GSM_ONLY_DESTINATION, including
 * on negative server decisions and requests for the precall screen. Otherwise the precall screen
 * is shown or skipped depending on the call type. Results from that screen are mapped to accept,
 * deny or finish.
 */
package com.jalvador.smartcall.activity;

import android.content.Intent;
import android.os.Handler;

import be.mt.corelib.call.BaseCallDecisionMaker;
import be.mt.corelib.manager.CallAuthorizationManager;

import com.jalvador.smartcall.call.CallDecisionMaker;
import com.jalvador.smartcall.receiver.CarBluetoothConnectionReceiver;

public class NewOutgoingCallActivityPrivileged extends be.mt.cherry.activities.NewOutgoingCallActivityPrivileged implements
		BaseCallDecisionMaker.CallDecisionListener, CallDecisionMaker.PrecallScreenListener {

	/**
	 * Identifies the precall screen result in onActivityResult; results with other request codes
	 * are ignored.
	 */
	private static final int PRECALL_REQUEST_CODE = 1;

	/**
	 * Created with the activity, so the Handler is bound to the main thread's looper and posted
	 * work runs there.
	 */
	Handler handler = new Handler();

	@Override
	public void init() {
		// This activity is passed three times, once for each listener role the decision maker
		// reports to.
		CallDecisionMaker decisionMaker = new CallDecisionMaker(getBaseContext(), this,
				this, this);
		decisionMaker.init(dialedNumber);
	}

	@Override
	public void onNumberDenied(BaseCallDecisionMaker.CallDenialReason reason) {
		super.onNumberDenied(reason);

	}

	@Override
	public void onServerNegativeDecision(CallAuthorizationManager.Decision decision, String optionalMessage) {
		// With car Bluetooth connected, the denial runs first and the superclass's
		// negative-decision handling still runs afterwards.
		if (CarBluetoothConnectionReceiver.getCarBluetoothConnected(this)) {
			onNumberDenied(BaseCallDecisionMaker.CallDenialReason.GSM_ONLY_DESTINATION);
		}
		super.onServerNegativeDecision(decision, optionalMessage);
	}

	@Override
	public void onShouldShowPrecallScreen(int precallScreenType) {
		// The checks run in order: car Bluetooth denies first, a missing IP network only shows a
		// warning, and only otherwise is the precall screen considered.
		if (CarBluetoothConnectionReceiver.getCarBluetoothConnected(this)) {
			onNumberDenied(BaseCallDecisionMaker.CallDenialReason.GSM_ONLY_DESTINATION);
		} else if (CallDecisionMaker.isVoipAccessible(getBaseContext()) == BaseCallDecisionMaker.VoipAccessibilityState.NO_IP_NETWORK) {
			showWarning();
		} else {
			showPrecallActivityWithCallType(precallScreenType);
		}
	}

	@Override
	protected boolean hasBadVoiceQuality() {
		// While car Bluetooth is connected, voice quality is never reported as bad, whatever the
		// superclass would decide.
		if ((CarBluetoothConnectionReceiver.getCarBluetoothConnected(this))) {
			return false;
		}

		return super.hasBadVoiceQuality();
	}

	void showPrecallActivityWithCallType(int call_type) {
		if (PreCallActivity.shouldPresentPrecallForCallType(this, call_type)) {
			Intent intent = new Intent(this, PreCallActivity.class);
			intent.putExtra("precall.call.extra", call_type);
			startActivityForResult(intent, PRECALL_REQUEST_CODE);
		} else {
			// the precall screen shall not be presented -> continue setting up
			// according to the call type
			switch (call_type) {
			// The virgin, free and inclusive types all accept the number when the screen is
			// skipped; any other type ends the activity.
			case PreCallActivity.CALL_TYPE_VIRGIN:
				/* fall through */
			case PreCallActivity.CALL_TYPE_FREE:
				/* fall through */
			case PreCallActivity.CALL_TYPE_INCLUSIVE:
				onNumberAccepted();
				break;
			default:
				finish();
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

		// The result is handled in a later message on the handler rather than inside
		// onActivityResult itself, so onNumberAccepted or finish run after this callback returns.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (requestCode == PRECALL_REQUEST_CODE) {
					// Leaving the precall screen with back gives RESULT_CANCELED, which
					// finishes this activity. RESULT_OK (-1) falls to default and does nothing.
					switch (resultCode) {
					case RESULT_CANCELED:
						finish();
						break;
					case PreCallActivity.PRECALL_DECISION_NORMAL:
						// Choosing the normal option is handled as a denial with
						// GSM_ONLY_DESTINATION, while the smart option accepts the number.
						onNumberDenied(BaseCallDecisionMaker.CallDenialReason.GSM_ONLY_DESTINATION);
						break;
					case PreCallActivity.PRECALL_DECISION_SMART:
						onNumberAccepted();
						break;
					case PreCallActivity.PRECALL_DECISION_CANCEL:
						finish();
						break;
					default:
						break;
					}
				}

			}
		});
	}
}
