/*
 * Exposes a native SIP stack to Java. The static block loads the native library once, and each
 * public wrapper calls the matching native method. If the library is missing, the wrapper catches
 * UnsatisfiedLinkError, logs it and returns false or null. The native side reports events through
 * the onNative* methods. Each one converts an int or boolean into an enum or SipCode value. It
 * passes that value to the optional Delegate, where one applies, and posts it as a sticky event on
 * the default EventBus. Callers get the shared instance through getInstance, set a delegate, then
 * call init or initSync before any other native operation.
 */
package com.bw.sip;

import be.mt.corelib.model.CallSummary;
import be.mt.corelib.util.DebugLog;

import de.greenrobot.event.EventBus;

public class SipCore {

	static {
		try {
			// A load failure is only logged, so the class still loads; later native calls then
			// throw UnsatisfiedLinkError, which each public wrapper catches.
			System.loadLibrary("sipCore");
			DebugLog.i(DebugLog.CATEGORY_NATIVESIP, "sipCore library loaded");
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
		}
	}

	/**
	 * Receives the same events that are posted to the bus, except voice quality, which only goes
	 * to the bus. The delegate is called first, before the post.
	 */
	public interface Delegate {
		void onCallStateChanged(ECallManagerState eCMState);

		void onStateChanged(ECallState eCState);

		void onSipCodeReceived(int code);

		void onReleasableChanged(boolean releasable);
	}

	/**
	 * Call manager states reported by the native callback.
	 */
	public enum ECallManagerState {
		/**
		 * Constant order is part of the contract: the native int is used directly as the ordinal,
		 * so 0 gives eSSUninitialized and 4 gives eSSRegistered.
		 */
		eSSUninitialized,
		eSSCreated,
		eSSInitialized,
		eSSRegistering,
		eSSRegistered,
	}

	/**
	 * Call states reported by the native callback.
	 */
	public enum ECallState {
		/**
		 * Ordinals must match the native event ints, for example 5 maps to eCSConfirmed;
		 * reordering constants changes which state callers see.
		 */
		eCSCalling,
		eCSHangup,
		eCSIncoming,
		eCSEarly,
		eCSConnecting,
		eCSConfirmed,
		eCSHolding,
		eCSHold,
		eCSUnholding,
		eCSDisconnected,
		eCSHandingOver,
		eCSHandoverDone,
		eCSHandoverReady,
	}

	public enum EReleasableState {
		/**
		 * Chosen by index in onNativeReleasableState, so false must stay at ordinal 0 and true at
		 * ordinal 1.
		 */
		eRSUnreleasable, // the SIP stack is not releasable
		eRSReleasable, // the SIP stack is releasable
	}

	public enum EVoiceQualityLevel {
		eVQUnknown, // the voice quality is unknown
		eVQGreen, // the voice quality is GREEN (excellent)
		eVQOrange, // the voice quality is ORANGE (acceptable)
		eVQRed, // the voice quality is RED (low)
		eVQBlack, // the voice quality is BLACK (very bad)
		eVQMAX,
	}

	/**
	 * Uses the default bus. Sticky posts keep the last event of each type, so subscribers that
	 * register later still receive the current call, SIP, voice quality and releasable state.
	 */
	private static EventBus mEventBus = EventBus.getDefault();
	private static SipCore mInstance;

	private Delegate mDelegate;
	private boolean mInitialized = false; // not natively initialized
	
	private SipCore() {
	}


	/**
	 * Set the delegate that will handle all sip events.
	 */
	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Initialize the sip stack natively
	 */
	public synchronized void initSync(final SipSettings sipSettings) {
		// init0 runs until it succeeds once per instance. The flag keeps what init0 returns.
		if(!mInitialized) {
			mInitialized = init0(sipSettings);
		}
	}

	/**
	 * Lazily creates the single instance on the first call and returns that same object on every
	 * later call.
	 */
	public static SipCore getInstance() {
		if (mInstance == null) {
			mInstance = new SipCore();
		}
		return mInstance;
	}

	/**
	 * Helper method to be called natively to trigger the call manager state change
	 * callback if any.
	 */
	public void onNativeCallManagerState(final int state) {
		// State must be a valid ordinal (0 to 4); any other value throws
		// ArrayIndexOutOfBoundsException before the delegate or bus is reached.
		ECallManagerState value = ECallManagerState.values()[state];
		if(mDelegate != null) mDelegate.onCallStateChanged(value);
		mEventBus.postSticky(value);
	}

	/**
	 * Helper method to be called natively to trigger the call state change callback
	 * if any.
	 */
	public void onNativeCallEvent(final int event) {
		ECallState value = ECallState.values()[event];
		if(mDelegate != null) mDelegate.onStateChanged(value);
		mEventBus.postSticky(value);
	}

	/**
	 * Helper method to be called natively to trigger the sip code received callback
	 * if any.
	 */
	public void onNativeSipStatus(final int sipStatus) {
		final SipCode code = new SipCode(sipStatus);
		// Logs every received status at error level in the testing category, together with the
		// message resolved by SipCode.
		DebugLog.e(DebugLog.CATEGORY_TESTING, "----------- (" + sipStatus + "): " + code.getMessage());
		// The delegate gets the raw int while the bus gets the SipCode wrapper, so subscribers
		// must listen for SipCode rather than Integer.
		if(mDelegate != null) mDelegate.onSipCodeReceived(sipStatus);
		mEventBus.postSticky(code);
	}

	/**
	 * Examples: -1 maps to eVQUnknown, 0 to eVQGreen and 3 to eVQBlack; values below -1 or above 4
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public void onNativeVQCEvent(final int vqcEvent) {
		// the enum starts with eVQUnknown where the vqcEvent value starts at -1
		mEventBus.postSticky(EVoiceQualityLevel.values()[vqcEvent + 1]);
	}

	public void onNativeReleasableState(final boolean releasable) {
		if(mDelegate != null) mDelegate.onReleasableChanged(releasable);
		// Example: true picks index 1, which is eRSReleasable, and false picks index 0, which is
		// eRSUnreleasable.
		mEventBus.postSticky(EReleasableState.values()[(releasable) ? 1 : 0]);
	}
	

	/********** Native interface methods. *************/

	public native boolean init0(final SipSettings sipSettings);
	public native void destroy0();
	public native void call0(final String callee);
	public native void hangup0();
	public native void hold0();
	public native void unhold0();
	public native void register0(final boolean start);
	public native void accept0();
	public native void refuse0();
	public native void handover0();

	public native void playDtmf0(final char digit);
	public native void setSpeakerLevel0(final float level);
	public native void setMicroLevel0(final float level);
	public native void muteSpeaker0(final boolean isMuted);
	public native void muteMicro0(final boolean isMuted);
	
	public native void fillCallSummary0(final CallSummary callSummary);
	public native String getRemoteNumber0();
	

	/********** Public interface ***********/
	public boolean init(final SipSettings sipSettings) {
		try {
			// Unlike initSync, this is unsynchronized, ignores mInitialized and calls init0 on
			// every invocation; only the link error is turned into false.
			boolean success = init0(sipSettings);
			DebugLog.i(DebugLog.CATEGORY_NATIVESIP, "sipCore library loaded");
			return success;
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
	}

	public boolean destroy() {
		// A true result from these wrappers only means the native method was linked and returned;
		// it does not report whether the SIP operation itself succeeded.
		try {
			destroy0();
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean call(final String callee) {
		try {
			call0(callee);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}

	public boolean hangup() {
		try {
			hangup0();
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean hold() {
		try {
			hold0();
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean unhold() {
		try {
			unhold0();
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean register(final boolean start) {
		try {
			register0(start);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}

	public boolean accept() {
		try {
			accept0();
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean refuse() {
		try {
			refuse0();
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean handover() {
		try {
			handover0();
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean playDtmf(final char digit) {
		try {
			playDtmf0(digit);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}	
	
	
	public boolean setSpeakerLevel(final float level) {
		try {
			setSpeakerLevel0(level);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean setMicroLevel(final float level) {
		try {
			setMicroLevel0(level);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean muteSpeaker(final boolean isMuted) {
		try {
			muteSpeaker0(isMuted);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public boolean muteMicro(final boolean isMuted) {
		try {
			muteMicro0(isMuted);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}

	public boolean fillCallSummary(final CallSummary callSummary) {
		try {
			fillCallSummary0(callSummary);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return false;
		}
		return true;
	}
	
	public String getRemoteNumber() {
		try {
			// Returns whatever the native side gives, and null if the native method cannot be
			// linked.
			return getRemoteNumber0();
		} catch (UnsatisfiedLinkError e) {
			DebugLog.e(DebugLog.CATEGORY_NATIVESIP, "failed loading sipCore library", e);
			return null;
		}
	}
}
