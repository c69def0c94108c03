/*
 * Maps a SIP response code to an ErrorType. A few codes get dedicated types first, and the
 * remaining codes from 400 to 699 are grouped by hundred. Everything else, plus four excluded
 * codes, counts as NO_ERROR.
 */
package com.jalvador.smartcall.strategy;

import android.content.Context;

import be.mt.corelib.strategy.SipErrorStrategy;

public class SipErrorVirginStrategy implements SipErrorStrategy {

    @Override
    public ErrorType getErrorType(Context c, int errorCode) {
        // These checks must come before the range grouping, or 481 would come out as CLIENT and
        // 516 as SERVER.
        if(errorCode == 516) {
            return ErrorType.NOT_VERIFIED;
        }
        if(errorCode == 518) {
            return ErrorType.USER_SUSPENDED;
        }
        if(errorCode == 481) {
            return ErrorType.CALLEE_HANGUP;
        }
        if(errorCode == 408 || errorCode == 479 || errorCode == 480) {
            return ErrorType.TIMEOUT;
        }
        if(errorCode >= 400 && errorCode < 700 && !doesNotNeedErrorDialog(errorCode)) {
            if(errorCode >= 400 && errorCode < 500) {
                return ErrorType.CLIENT;
            }
            if(errorCode >= 500 && errorCode < 600) {
                return ErrorType.SERVER;
            }
            if(errorCode >= 600 && errorCode < 700) {
                return ErrorType.GLOBAL;
            }
            return ErrorType.ERROR;
        }
        return ErrorType.NO_ERROR;
    }

    /**
     * True for 486, 487, 600 and 603, so these return NO_ERROR; for example, 603 skips GLOBAL.
     */
    private boolean doesNotNeedErrorDialog(int code) {
        boolean ret = false;
        switch (code) {
            case 487:
            case 486:
            case 600:
            case 603:
                ret = true;
                break;
        }
        return ret;
    }
}
