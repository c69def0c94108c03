/*
 * Turns hold on or off and blocks until the SIP stack reports a settled call state. setHoldActive
 * sends hold0 or unhold0 and waits on the monitor. notifyStateChanged updates the flag from
 * confirmed and hold states and ends the wait on any state other than holding or unholding. A
 * HoldException follows when the settled state does not match the request.
 */
package be.mt.corelib.callnew.helper;

import com.bw.sip.SipCore;

public class HoldHelper {

	private final SipCore mCore;

	private boolean mHoldActive = false;
	private boolean mHoldOperationOngoing = false;

	public HoldHelper(SipCore sipCore) {
		mCore = sipCore;
	}

	public synchronized void setHoldActive(boolean hold) throws HoldException {
		if (mHoldActive != hold) {
			mHoldOperationOngoing = true;

			if (hold) {
				mCore.hold0();
			} else {
				mCore.unhold0();
			}

			try {
				while (mHoldOperationOngoing)
					wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			if (mHoldActive != hold) {
				throw new HoldException();
			}
		}
	}

	public boolean getHoldActive() {
		return mHoldActive;
	}

	/**
	 * Any other settled state, such as a disconnect during a hold, ends the wait without changing
	 * the flag, so setHoldActive throws.
	 */
	public void notifyStateChanged(SipCore.ECallState state) {
		if (state == SipCore.ECallState.eCSConfirmed) {
			mHoldActive = false;
		}

		if (state == SipCore.ECallState.eCSHold) {
			mHoldActive = true;
		}

		if (state != SipCore.ECallState.eCSHolding
			&& state != SipCore.ECallState.eCSUnholding) {
			notifyHoldFinished();
		}
	}

	/**
	 * Clearing the ongoing flag lets the while loop exit; a notification with no pending operation
	 * does nothing.
	 */
	private synchronized void notifyHoldFinished() {
		if (mHoldOperationOngoing) {
			notify();
			mHoldOperationOngoing = false;
		}
	}

	public static class HoldException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
