package be.mt.corelib.callnew;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.CallLog;

import be.mt.cherry.activities.MainActivity;
import be.mt.corelib.callnew.helper.AudioHelper;
import be.mt.corelib.callnew.helper.ConnectivityHelper;
import be.mt.corelib.callnew.helper.ContactInfoHelper;
import be.mt.corelib.callnew.helper.HandoverHelper;
import be.mt.corelib.callnew.helper.HoldHelper;
import be.mt.corelib.callnew.helper.ProximityLockHelper;
import be.mt.corelib.callnew.helper.WifiLockHelper;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.NumberFormater;

import com.bw.sip.SipCore;
import com.bw.sip.SipSettingsFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * One SIP call. The call runs on its own thread, which waits on this object's monitor. SipCore
 * callbacks set the flags below under the same monitor and call notify() to wake it.
 */
public class Call implements SipCore.Delegate {

	public final static String EXTRA_SUMMARY_INTENT = "Call.EXTRA_SUMMARY_INTENT";
	/**
	 * Extra call-log column. It is given the same contact name as CACHED_NAME.
	 */
	private static final String HTC_CACHED_NAME_FIELD = "cname";
	/**
	 * stop() waits at most this long (15 s) for the call thread to end.
	 */
	private static final long STOP_TIMEOUT_MILLIS = 15000L;

	public enum Direction {
		INCOMING, OUTGOING
	}

	/**
	 * Observes a {@link Call}.
	 */
	public interface CallListener {

		/**
		 * Called when the state of the specified {@link Call} has changed.
		 */
		public void onCallStateChanged(Call call, State state);
	}

	public interface CallSummaryHandler {
		public Intent handleCallSummary(Call call, CallSummary summary);
	}

	/**
	 * Checks run in order on the call thread before the SIP stack is started. A CallException ends
	 * the call with no SIP traffic. Only checkOutgoing is called here.
	 */
	public interface CallCheck {
		public void checkOutgoing(Call call) throws CallException;

		public void checkIncoming(Call call) throws CallException;
	}

	public enum State {
		/**
		 * Indicates a call that is not started yet.
		 */
		INITIAL,
		/**
		 * Indicates an outgoing call that is ringing. This does not necessarily
		 * means that the remote has received the call.
		 */
		RINGING,
		/**
		 * Indicates a call which is either confirmed (outgoing) or accepted
		 * (incoming).
		 */
		INCALL,
		/**
		 * Indicates a call that is finished, either an incoming call that was
		 * refused by the user or any call that has been hung up, either by the
		 * user or by the remote.
		 */
		FINISHED
	}

	/* package */interface Delegate {
		/**
		 * Called when the result of the {@link Call} is available.
		 * 
		 * @param call
		 *            The call which finished.
		 * @param resultIntent
		 *            An {@link Intent} containing the action to perform to
		 *            return to the correct view after the {@link Call} is done.
		 */
		public void onCallResult(Call call, Intent resultIntent);
	}

	/**
	 * A {@link BroadcastReceiver} listening for media buttons.
	 */
	public class MediaActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
				DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- ACTION_MEDIA_BUTTON");
			}
		}

	}

	private final Context mContext;
	private final SipCore mCore;
	private final String mSipNumber;
	private final String mDisplayNumber;

	private final HoldHelper mHoldHelper;
	private final HandoverHelper mHandoverHelper;
	private final AudioHelper mAudioHelper;
	private final WifiLockHelper mWifiLockHelper;
	private final ConnectivityHelper mConnectivityHelper;
	private final ContactInfoHelper mContactInfoHelper;
	private final ProximityLockHelper mProximityLockHelper;
	private final CallSummaryHandler mSummaryHandler;
	private final Direction mDirection;
	private final Delegate mDelegate;
	private final List<SipCodeListener> mSipCodeListeners;
	private final List<CallListener> mCallListeners;
	private final Intent mService;

	/**
	 * Set by SipCore callbacks, handover, stop() or a SIP code listener, all under this monitor.
	 * The call thread re-reads these flags after each wait().
	 */
	private boolean mStopFlag = false;
	private boolean mEarlyReceived = false;
	private boolean mConfirmedReceived = false;
	private boolean mDisconnectedReceived = false;
	/**
	 * destroy0 is only called once the core has reported it is releasable.
	 */
	private boolean mReleasable = false;
	private boolean mRingingNotified = false;
	private boolean mIncallNotified = false;
	private Intent mCallResultIntent;
	private long mStartTimeMillis = 0;
	private long mFinishTimeMillis = 0;
	private State mState;
	private Thread mThread;
	private final List<CallCheck> mChecks = new ArrayList<CallCheck>();


	// Call

	public Call(Context c, SipCore core, String number, Delegate delegate, Direction direction, CallSummaryHandler summaryHandler,
			List<SipCodeListener> sipCodeListeners) {
		mContext = c;
		mCore = core;
		mSipNumber = NumberFormater.formatForCalling(number, c);
		mDisplayNumber = NumberFormater.formatForDisplay(number, c);
		mSummaryHandler = summaryHandler;
		mDelegate = delegate;
		mHoldHelper = new HoldHelper(core);
		mHandoverHelper = new HandoverHelper(core, c);
		AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

		mAudioHelper = new AudioHelper(core, audioManager);
		mWifiLockHelper = new WifiLockHelper(
				(WifiManager) c.getSystemService(Context.WIFI_SERVICE));
		mConnectivityHelper = new ConnectivityHelper(c, core);
		mContactInfoHelper = new ContactInfoHelper(c, number);
		mProximityLockHelper = new ProximityLockHelper((PowerManager) c.getSystemService(Context.POWER_SERVICE));
		mDirection = direction;
		mState = State.INITIAL;
		mSipCodeListeners = sipCodeListeners;
		mCallListeners = new ArrayList<Call.CallListener>();
		mService = new Intent(mContext, CallService.class);
	}

	public Call(Context c, SipCore core, String number, Delegate delegate, Direction direction) {
		this(c, core, number, delegate, direction, null, new ArrayList<SipCodeListener>());
	}

	public void addCheck(CallCheck check) {
		mChecks.add(check);
	}

	public boolean isFinished() {
		return mState == State.FINISHED;
	}

	public State getState() {
		return mState;
	}

	public Direction getDirection() {
		return mDirection;
	}

	public boolean getContactInfoLoaded() {
		return mContactInfoHelper.getInfoLoaded();
	}

	public void loadContactInfo() {
		mContactInfoHelper.loadInfo();
		mContactInfoHelper.loadBitmap();
	}

	public String getContactName() {
		return mContactInfoHelper.getName();
	}

	public String getContactNumberType() {
		return mContactInfoHelper.getNumberType();
	}

	public Bitmap getContactImage() {
		return mContactInfoHelper.getBitmap();
	}

	public boolean getResultActionSet() {
		return mCallResultIntent != null;
	}

	/**
	 * Keeps an intent set by a SIP code listener, or else creates the default one. The summary
	 * intent is added to that stored intent as an extra.
	 */
	private Intent getResultIntent(Intent summaryIntent) {
		// The default is not kept: a result action set keeps the call screen open after the call.
		Intent result = mCallResultIntent == null ? getDefaultResult() : mCallResultIntent;
		
		if (summaryIntent!=null)
			result.putExtra(EXTRA_SUMMARY_INTENT, summaryIntent);
		
		return result;
	}

	private Intent getDefaultResult() {
		
		Intent result = new Intent(mContext, MainActivity.class);
		result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return result;
	}

	/**
	 * Runs on the call thread while holding the monitor. wait() releases the monitor so callbacks
	 * can enter. Subsystems start before the checks so that the CallException path has something
	 * to clear.
	 */
	private synchronized void doMakeCall() throws InterruptedException {
		try {
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------START performCall");
			// initialize subsystems
			mAudioHelper.initialize();
			mConnectivityHelper.initialize();
			mWifiLockHelper.initialize();
			mProximityLockHelper.initialize();
			mContext.startService(mService);

			for (CallCheck check : mChecks) {
				check.checkOutgoing(this);
			}

			// start call
			mCore.setDelegate(this);
			mCore.init0(SipSettingsFactory.createSipSettings(mContext));
			mCore.call0(mSipNumber);

			// wait for disconnect
			while (!mStopFlag) {
				wait();
				checkRinging();
				checkIncall();
			}

			// hang up if disconnect was not received
			if (!mDisconnectedReceived) {
				DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------AUTO_HANGUP_START");
				mCore.hangup0();
				DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------AUTO_HANGUP_END");
			}

			// stop subsystems
			mAudioHelper.clear();
			mWifiLockHelper.clear();
			mProximityLockHelper.clear();

			if (mHandoverHelper.getHandoverDone()) {
				DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------WAIT FOR HANDOVER");
			}

			// look if we can fetch summary details
			CallSummary summary = new CallSummary();
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------CALLSUMMARY_START");
			mCore.fillCallSummary0(summary);
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------CALLSUMMARY_END");

			Intent summaryIntent=mSummaryHandler==null ? null : mSummaryHandler.handleCallSummary(this, summary);

			// set the finish time if the call was confirmed
			if (mConfirmedReceived) {
				mFinishTimeMillis = System.currentTimeMillis();
			}
			// From here on, stop() returns at once without signalling.
			mState = State.FINISHED;

			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------DESTROY_START");
			destroySipStack();
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------DESTROY_END");

			// add call entry in native dialer log
			if (mEarlyReceived || mConfirmedReceived) {
				addRecentCallsEntry();
			}

			// let delegates process the CallResult
			if (mDelegate != null)
				mDelegate.onCallResult(this, getResultIntent(summaryIntent));

			// Stopped only after the delegate has handled the result intent.
			mContext.stopService(mService);
			notifyStateChanged();

			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------STOP performCall");
		} catch (CallException e) {
			// the check's screen (e.g. the captive portal's dialog) is the result of the call
			if (mDelegate != null && e.getIntent() != null)
				mDelegate.onCallResult(this, e.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			mContext.stopService(mService);
			mAudioHelper.clear();
			mWifiLockHelper.clear();
			mProximityLockHelper.clear();
			mFinishTimeMillis = System.currentTimeMillis();
			mStartTimeMillis = mFinishTimeMillis;
			mState = State.FINISHED;
			notifyStateChanged();
		} catch (AudioHelper.AudioException e) {
			mState = State.FINISHED;
			notifyStateChanged();
		}
	}

	/**
	 * Incoming path: the core registers and waits for the remote leg. If audio setup fails, this
	 * returns with the state still INITIAL and no listener is notified.
	 */
	private synchronized void doReceiveCall() throws InterruptedException {
		DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------START receiveCall");

		try {
			mAudioHelper.initialize();
		} catch (AudioHelper.AudioException e) {
			return;
		}

		mContext.startService(mService);

		mCore.setDelegate(this);
		mCore.init(SipSettingsFactory.createSipSettings(mContext));

		// try to register on the remote soft phone
		DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------bbbbbefore");
		mCore.register0(true);
		DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------aaaafter");

		// Only a disconnect or a completed handover ends this wait.
		while (!mDisconnectedReceived && !mHandoverHelper.getHandoverDone()) {
			wait();
			checkIncall();
		}

		if (mDisconnectedReceived)
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------DISCONNECTED");
		else
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------HANDOVER");

		mContext.stopService(mService);
		mAudioHelper.clear();

		if (mHandoverHelper.getHandoverDone()) {
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------WAIT FOR HANDOVER");
		}

		destroySipStack();

		mState = State.FINISHED;
		notifyStateChanged();

		DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------STOP performCall");
	}

	/**
	 * The caller must hold this monitor, which wait() requires. Blocks until the core reports
	 * releasable.
	 */
	private void destroySipStack() throws InterruptedException {
		// destroy sip stack
		while (!mReleasable) {
			wait();
		}

		mCore.destroy0();
	}

	/**
	 * Sets RINGING once, at the first early state. Start time is set here so an unanswered call
	 * has a duration of 0.
	 */
	private void checkRinging() {
		if (!mRingingNotified && mEarlyReceived) {
			mStartTimeMillis = System.currentTimeMillis();
			mFinishTimeMillis = mStartTimeMillis;
			mState = State.RINGING;
			notifyStateChanged();
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------now ringing");
			mRingingNotified = true;
		}
	}

	/**
	 * Resets the start time at answer, so duration counts talk time only. Example: early at 1000,
	 * confirmed at 4000, finished at 64000 gives 60000 ms.
	 */
	private void checkIncall() {
		if (!mIncallNotified && mConfirmedReceived) {
			mStartTimeMillis = System.currentTimeMillis();
			mFinishTimeMillis = mStartTimeMillis;
			mState = State.INCALL;
			notifyStateChanged();
			DebugLog.i(DebugLog.CATEGORY_TESTING, "--------------now incall");
			mIncallNotified = true;
		}
	}

	/**
	 * Gets the number of the remote communication partner.
	 */
	public String getNumber() {
		return mDisplayNumber;
	}

	/**
	 * Adds the specified {@link CallListener} to the call.
	 */
	public void addCallListener(CallListener listener) {
		synchronized (mCallListeners) {
			mCallListeners.add(listener);
		}
	}
	
	/**
	 * Removes the specified {@link CallListener} from the call.
	 */
	public void removeCallListener(CallListener listener) {
		synchronized (mCallListeners) {
			mCallListeners.remove(listener);
		}
	}

	/**
	 * Gets the start time of the call in milliseconds since January 1, 1970 00:00:00.0 UTC.
	 */
	public long getStartTime() {
		return mStartTimeMillis;
	}
	
	/**
	 * Gets the finish time of the call in milliseconds since January 1, 1970 00:00:00.0 UTC.
	 */
	public long getFinishTime() {
		return mFinishTimeMillis;
	}

	/**
	 * Gets the duration of the call in milliseconds (static constant if the
	 * call is finished).
	 */
	public long getDurationMillis() {
		// Live while INCALL, otherwise fixed. A call that only rang returns 0.
		return mState == State.INCALL ? System.currentTimeMillis()
				- mStartTimeMillis
				: mFinishTimeMillis - mStartTimeMillis;
	}

	/**
	 * Stops the {@link Call}.
	 */
	public void stop() {
		// A finished call is ignored here. mState is read without the lock.
		if (mState == State.FINISHED)
			return;

		// The flag must be set and notify() called under the monitor the call thread waits on.
		synchronized (this) {
			mStopFlag = true;
			// The incoming call thread waits for the disconnect that refusing or hanging up brings.
			if (mDirection == Direction.INCOMING) {
				if (mConfirmedReceived)
					mCore.hangup0();
				else
					mCore.refuse0();
			}
			this.notify();
		}

		// wait for call thread to stop
		try {
			// The join is bounded. Interruption is swallowed and the call thread keeps running.
			mThread.join(STOP_TIMEOUT_MILLIS);
			DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- JOINED THREAD");
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Accepts the {@link Call}.
	 */
	public synchronized void accept() {
		mCore.accept0();
	}
	
	/**
	 * Refuses the {@link Call}.
	 */
	public synchronized void refuse() {
		mCore.refuse0();
	}

	/**
	 * Send the specified DTMF tone to the remote.
	 */
	public synchronized void dtmf(char tone) {
		mCore.playDtmf0(tone);
	}

	/**
	 * Mutes or unmutes the micro.
	 */
	public synchronized void setMicroMuted(boolean muted) {
		mAudioHelper.setMicroMuted(muted);
	}

	/**
	 * Gets if the micro is currently muted.
	 */
	public boolean getMicroMuted() {
		return mAudioHelper.getMicroMuted();
	}

	/**
	 * Puts the call on hold or restore it.
	 */
	public void setHoldActive(boolean hold) throws HoldHelper.HoldException {
		mHoldHelper.setHoldActive(hold);
	}

	/**
	 * Gets if the {@link Call} is currently on hold.
	 */
	public boolean getHoldActive() {
		return mHoldHelper.getHoldActive();
	}

	/**
	 * Enables or disables the speaker.
	 */
	public void setSpeakerOn(boolean speakerOn) {
		mAudioHelper.setSpeakerOn(speakerOn);
	}

	/**
	 * Gets if the {@link Call} speaker is enabled.
	 */
	public boolean getSpeakerOn() {
		return mAudioHelper.getSpeakerOn();
	}

	/**
	 * Performs a GSM handover.
	 */
	public void handoverToGSM() throws HandoverHelper.HandoverException {
		// Setting the stop flag ends the outgoing wait loop. The incoming loop ends on
		// getHandoverDone() instead. The wait for the stack runs without this monitor, which the
		// stack's callbacks need.
		mHandoverHelper.handoverToGSM();
		
		// make sure that no more SIP actions are performed
		synchronized (this) {
			mStopFlag = true;
			notify();
		}
	}

	/* package */void makeCall() {
		// Each call starts one new thread. It is meant to be called once per Call.
		mThread = new Thread(mOutgoingCallTask, "Call thread");
		mThread.start();
	}

	/* package */void receiveCall() {
		mThread = new Thread(mIncomingCallTask, "Call thread");
		mThread.start();
	}

	private Runnable mOutgoingCallTask = new Runnable() {

		@Override
		public void run() {
			try {
				doMakeCall();
			} catch (InterruptedException e) {
				// Rethrown unchecked. This ends the call thread with no cleanup and no FINISHED
				// notification.
				throw new RuntimeException(e);
			}
		}
	};

	private Runnable mIncomingCallTask = new Runnable() {

		@Override
		public void run() {
			try {
				doReceiveCall();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	};

	/**
	 * Runs on the caller's thread while holding the listener list lock, and often the Call
	 * monitor. A listener must not add or remove listeners inside the callback, or iteration
	 * fails.
	 */
	private void notifyStateChanged() {
		synchronized (mCallListeners) {
			for (CallListener listener : mCallListeners) {
				listener.onCallStateChanged(this, mState);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void addRecentCallsEntry() {
		int type = getDirection() == Call.Direction.INCOMING ? CallLog.Calls.INCOMING_TYPE
				: CallLog.Calls.OUTGOING_TYPE;

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, getNumber());
		values.put(CallLog.Calls.DATE, getStartTime());
		// Whole seconds, truncated: 59999 ms is logged as 59.
		values.put(CallLog.Calls.DURATION, (int) (getDurationMillis() / 1000));
		values.put(CallLog.Calls.TYPE, type);
		
		// fill name fields
		mContactInfoHelper.loadInfo();
		String name = mContactInfoHelper.getName();
		if (name != null) {
			values.put(CallLog.Calls.CACHED_NAME, name);
			values.put(HTC_CACHED_NAME_FIELD, name);
		}

		mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	@Override
	public void onStateChanged(SipCore.ECallState state) {
		// Called on the SipCore thread. A disconnect also sets the stop flag so the outgoing loop
		// ends.
		synchronized (this) {
			DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- " + state);
	
			switch (state) {
			case eCSEarly:
				mEarlyReceived = true;
				break;
			case eCSConfirmed:
				mConfirmedReceived = true;
				break;
			case eCSDisconnected:
				mDisconnectedReceived = true;
				mStopFlag = true;
				break;
			default:
				break;
			}
	
			// The helpers see every state, including ones ignored above.
			mHandoverHelper.notifyStateChanged(state);
			mHoldHelper.notifyStateChanged(state);
	
			this.notify();
		}
	}

	@Override
	public void onCallStateChanged(SipCore.ECallManagerState state) {
		DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- CALL_STATE: " + state);
	}
	
	/* (non-Javadoc)
	 * @see SipCore.Delegate#onReleasableChanged(boolean)
	 */
	@Override
	public void onReleasableChanged(boolean releasable) {
		DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- RELEASABLE: " + releasable);
		synchronized (this) {
			// releasable true both ends the wait loop and unblocks destroySipStack. false keeps
			// destroy waiting.
			mReleasable = releasable;
			if (releasable) {
				mStopFlag = true;
			}
			this.notify();
		}
	}

	@Override
	public synchronized void onSipCodeReceived(int code) {
		try {
			for (SipCodeListener listener : mSipCodeListeners) {
				listener.onSipCodeReceived(code);
			}
		} catch (CallException e) {
			mCallResultIntent = e.getIntent();
			if (mCallResultIntent != null)
				mCallResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mStopFlag = true;
			notify();
		}
	}

}
