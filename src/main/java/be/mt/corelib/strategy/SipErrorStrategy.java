/*
 * getErrorType takes the status code and a Context and answers one of the ErrorType values below.
 */
package be.mt.corelib.strategy;

import android.content.Context;

/**
 * Sorts the SIP code that ended a call into the dialog the call screen shows. Never returns null.
 */
public interface SipErrorStrategy {

	enum ErrorType {
		NO_ERROR, CLIENT, SERVER, GLOBAL, ERROR, TIMEOUT, NOT_VERIFIED, USER_SUSPENDED, UNAUTHORIZED,
		CALLEE_HANGUP, MAX_CALL_DURATION_REACHED
	}

	ErrorType getErrorType(Context c, int errorCode);
}
