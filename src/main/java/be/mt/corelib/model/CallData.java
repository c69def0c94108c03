/*
 * A mutable holder that CallService fills as a call goes on. setData records the number and
 * direction, startCall and endCall stamp wall-clock times, and the flags record rejection, hold
 * and mute. Duration and missed status are derived from these, where a zero time means that step
 * has not happened.
 */
package be.mt.corelib.model;

/**
 * State of the current call in CallService: number, direction, times and flags.
 */
public class CallData {

	/**
	 * Direction values as in CallService: 1 incoming, 2 outgoing.
	 */
	public static final int DIRECTION_OUTGOING = 2;

	private String mNumber;
	private int mDirection;
	private String mCallerName;
	/**
	 * Stays 0 until startCall runs; isCallStarted and getDuration rely on that.
	 */
	private long mStartTime;
	private long mEndTime;
	private boolean mRejectedIncomingCall;
	private boolean mOnHold;
	private boolean mMuted;

	public void setData(String number, int direction) {
		mNumber = number;
		mDirection = direction;
	}

	public String getNumber() {
		return mNumber;
	}

	public String getCallerName() {
		return mCallerName;
	}

	public void setCallerName(String callerName) {
		mCallerName = callerName;
	}

	public boolean isRejectedIncomingCall() {
		return mRejectedIncomingCall;
	}

	public void setRejectedIncomingCall(boolean rejected) {
		mRejectedIncomingCall = rejected;
	}

	public boolean isOnHold() {
		return mOnHold;
	}

	public void setOnHold(boolean onHold) {
		mOnHold = onHold;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void setMuted(boolean muted) {
		mMuted = muted;
	}

	public void startCall() {
		mStartTime = System.currentTimeMillis();
	}

	public void endCall() {
		mEndTime = System.currentTimeMillis();
	}

	public boolean isCallStarted() {
		return mStartTime != 0;
	}

	/**
	 * In seconds: 0 before the call started, up to now while it runs.
	 */
	public long getDuration() {
		if (!isCallStarted()) {
			return 0;
		}
		long end = mEndTime != 0 ? mEndTime : System.currentTimeMillis();
		// For example, a start of 10000 ms and an end of 75500 ms give 65 seconds; the integer
		// division drops the 500 ms.
		return (end - mStartTime) / 1000;
	}

	/**
	 * A call that was set up and not outgoing (InCallActivity marks incoming ones with 5), that
	 * never started and was not rejected.
	 */
	public boolean isMissed() {
		// A null number means setData was never called, so such a call never counts as missed.
		return mNumber != null && mDirection != DIRECTION_OUTGOING && !isCallStarted()
				&& !mRejectedIncomingCall;
	}
}
