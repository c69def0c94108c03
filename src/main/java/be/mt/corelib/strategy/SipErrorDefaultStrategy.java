/*
 * The listed codes are checked first and the SIP class ranges after them, so a listed code wins
 * over its class, e.g. 404 gives CLIENT but 481 gives CALLEE_HANGUP.
 */
package be.mt.corelib.strategy;

import android.content.Context;

/**
 * The platform's codes: 401 unauthorized, 516 call too long, 518 suspended; 481 is the other party
 * hanging up. Busy, cancelled and declined calls (486, 487, 600, 603) need no dialog.
 */
public class SipErrorDefaultStrategy implements SipErrorStrategy {

	@Override
	public ErrorType getErrorType(Context c, int errorCode) {
		switch (errorCode) {
		case 401:
			return ErrorType.UNAUTHORIZED;
		case 516:
			return ErrorType.MAX_CALL_DURATION_REACHED;
		case 518:
			return ErrorType.USER_SUSPENDED;
		case 481:
			return ErrorType.CALLEE_HANGUP;
		case 408:
		case 479:
		case 480:
			return ErrorType.TIMEOUT;
		// These lie in the 4xx and 6xx ranges, yet return NO_ERROR before the range checks run.
		case 486:
		case 487:
		case 600:
		case 603:
			return ErrorType.NO_ERROR;
		}
		if (errorCode >= 400 && errorCode < 500) {
			return ErrorType.CLIENT;
		}
		if (errorCode >= 500 && errorCode < 600) {
			return ErrorType.SERVER;
		}
		if (errorCode >= 600 && errorCode < 700) {
			return ErrorType.GLOBAL;
		}
		// Codes below 400 or from 700 up, e.g. 200 or 302, give NO_ERROR; ERROR and NOT_VERIFIED
		// never come from this class.
		return ErrorType.NO_ERROR;
	}
}
