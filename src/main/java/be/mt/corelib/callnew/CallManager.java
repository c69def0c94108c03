/*
 * Runs SIP calls one at a time and reports their summaries to the server. makeCall refuses to
 * start while this manager's call is unfinished or the phone's cellular line is busy, lets
 * interceptors forward the number, then builds an outgoing Call and starts its thread, returning
 * the call screen intent. A system message with the wakeup subject starts an incoming Call the
 * same way and opens the call screen itself. When a call ends, its result intent comes back
 * through mCallDelegate and is launched. mCall is the shared state; it is written only inside
 * synchronized methods.
 */
package be.mt.corelib.callnew;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.callnew.activity.CallActivity;
import be.mt.corelib.messaging.MessageListener;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.TelephonyUtil;

import com.bw.sip.SipCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallManager implements MessageListener {

	/**
	 * Subject of the system message that announces an incoming call; its body is used as the
	 * remote number.
	 */
	private static final String INCOMMING_CALL_SUBJECT = "wakeup";
	private final Context mContext;
	private final AuthManager mAuthManager;
	private final SipCore mCore;
	private final RemoteApiProvider mRemote;
	private final Call.CallSummaryHandler mCallSummaryHandler;
	private final List<CallInterceptor> mInterceptors;
	private final List<SipCodeListener> mSipCodeListeners;
	private final NotificationProvider mNotificationProvider;

	/**
	 * The latest call started; it is replaced only once it is null or finished.
	 */
	private Call mCall;

	public interface NotificationProvider {
		
		/**
		 * Gets a {@link Notification} for the specified {@link Call}.
		 */
		public Notification getNotification(Call call);
	}
	
	public CallManager(Context c,
			AuthManager authManager,
			RemoteApiProvider remote,
			Call.CallSummaryHandler callSummaryStrategy,
			NotificationProvider notificationProvider) {
		mContext = c;
		mAuthManager = authManager;
		mRemote = remote;
		mCore = SipCore.getInstance();
		mCallSummaryHandler = callSummaryStrategy;
		mNotificationProvider = notificationProvider;
		mInterceptors = new ArrayList<CallInterceptor>();
		mSipCodeListeners = new ArrayList<SipCodeListener>();
	}

	public void addCallInterceptor(CallInterceptor interceptor) {
		mInterceptors.add(interceptor);
	}

	public void addSipCodeListener(SipCodeListener listener) {
		mSipCodeListeners.add(listener);
	}

	public Call getCurrentCall() {
		return mCall;
	}

	/**
	 * Throws with the call screen intent so the caller can bring the running call back to front;
	 * no call or a finished call passes.
	 */
	public synchronized void checkIncall() throws CallException {
		if (mCall != null && !mCall.isFinished()) {
			throw new CallException(getCallIntent());
		}
	}

	public synchronized Intent makeCall(String number) throws CallException {
		// check if a call is already active
		checkIncall();

		// check if the call would conflict with a cellular call
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both block the call, not only an active cellular conversation.
		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			throw new CallException("There is already a call running");
		}
		String forwardNumber;
		// The first interceptor returning a non-null number wins and later ones are not asked. If
		// the first returns null and the second returns a number, that number is called and the
		// third is skipped. A CallException thrown here leaves mCall unchanged.
		for (CallInterceptor interceptor : mInterceptors) {
			forwardNumber = interceptor.quickCheckOutgoing(number);
			if (forwardNumber != null) {
				number=forwardNumber;
				break;
			}
		}

		// The same listener list object is handed over, so listeners added after this point are
		// still seen by this call.
		mCall = new Call(mContext, mCore, number, mCallDelegate,
				Call.Direction.OUTGOING, mCallSummaryHandler, mSipCodeListeners);
		
		// Every interceptor, including one that forwarded the number, also runs its checkOutgoing
		// on the call thread before dialing.
		for (CallInterceptor interceptor : mInterceptors) {
			mCall.addCheck(interceptor);
		}

		// Returns at once; dialing and waiting happen on the new thread.
		mCall.makeCall();
		return getCallIntent();
	}
	
	public NotificationProvider getNotificationProvider() {
		return mNotificationProvider;
	}

	@SuppressLint("InlinedApi")
	private Intent getCallIntent() {
		Intent result=new Intent(mContext, CallActivity.class);
		
		// clear the existing task where supported (CLEAR_TASK works only with NEW_TASK, which a
		// start from the application context needs)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return result;
	}

	/**
	 * Reports a CallSummary back to the server.
	 */
	public void sendSummary(CallSummary callSummary) throws IOException {
		try {
			// Without a token, AuthException or CredentialsException is swallowed and the summary
			// keeps no server id; IOException still reaches the caller.
			OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);

			CallApi call = mRemote.getCallApi();
			// Null codecs and remote number are sent as empty strings. The duration argument is
			// end minus start, so a start of 1000 and an end of 61000 give 60000.
			String codecs = callSummary.getCodecs();
			String remoteNumber = callSummary.getNumber();
			// The server id lets the rating update this record instead of creating another.
			callSummary.setServerId(call.callSummaryEx(
					token.getUsername(),
					token.getPasswordHash(),
					callSummary.getSystemFingerPrint(),
					TelephonyUtil.getCid(mContext),
					TelephonyUtil.getLac(mContext),
					callSummary.isCrypted(),
					codecs == null ? "" : codecs,
					remoteNumber == null ? "" : remoteNumber,
					callSummary.getStartTimestamp(),
					callSummary.getEndTimestamp(),
					(callSummary.getEndTimestamp() - callSummary
							.getStartTimestamp()),
					callSummary.getDirection(),
					0,
					callSummary
							.getNumberOfSuccessfulHandoversToWifi(),
					callSummary
							.getNumberOfSuccessfulHandoversToGsm(),
					callSummary.getNumberOfFailedHandoversToWifi(),
					callSummary.getNumberOfFailedHandoversToGsm(),
					callSummary.getNumberOfSuccessfulHandoversToGsm() > 0,
					true,
					true,
					callSummary
							.getNumberOfHandoverTriggers(),
					callSummary.getPacketLoss(),
					callSummary.getSipServerPort(),
					callSummary.getSipCallId(),
					callSummary.getVqcUnknownDuration(),
					callSummary.getVqcGreenDuration(),
					callSummary.getVqcOrangeDuration(),
					callSummary.getVqcRedDuration(),
					callSummary.getSsid(),
					callSummary.getWifiStrength()));
		} catch (AuthException e) {
		} catch (CredentialsException e) {
		}
	}

	/**
	 * Runs on the call thread. Each non-null intent that Call passes here has
	 * FLAG_ACTIVITY_NEW_TASK set, which starting an activity from this context requires.
	 */
	private Call.Delegate mCallDelegate = new Call.Delegate() {
		@Override
		public void onCallResult(Call call, Intent resultIntent) {
			if (resultIntent != null) {
				mContext.startActivity(resultIntent);
			}
		}
	};

	/* (non-Javadoc)
	 * @see be.mt.corelib.messaging.MessageListener#onSystemReceived(java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized void onSystemReceived(String subject, String message) {
		if (INCOMMING_CALL_SUBJECT.equals(subject)) {
			TelephonyManager tm = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A wakeup that arrives while any call is running is dropped without a reply.
			if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE
					&& (mCall == null || mCall.isFinished())) {
				// The incoming call gets no summary handler and a fresh, empty listener list, so
				// this manager's SIP code listeners and interceptors do not apply to it.
				mCall = new Call(mContext, mCore, message, mCallDelegate, Call.Direction.INCOMING);
				mCall.receiveCall();
				mContext.startActivity(getCallIntent());
			}
		}
	}

	/* (non-Javadoc)
	 * @see be.mt.corelib.messaging.MessageListener#onMessageReceived(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void onMessageReceived(String from, String subject, String message) {
	}

}
