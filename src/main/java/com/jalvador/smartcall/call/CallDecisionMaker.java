/*
 * Decides what happens to a dialed number before a call is placed. init runs local checks in a
 * fixed order against resource lists. Each outcome goes either to the decision listener, which
 * accepts or denies the number, or to the precall listener, which receives the screen type to
 * show. Only a number that passes every local check is normalized and sent to the server. The
 * server's answer comes back through serverRespondedWithDecisionAndError, where account-status
 * answers trigger logout or suspension dialogs on the held activity.
 */
package com.jalvador.smartcall.call;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import be.mt.cherry.util.LogoutUtils;
import be.mt.corelib.call.BaseCallDecisionMaker;
import be.mt.corelib.manager.CallAuthorizationManager;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.activity.PreCallActivity;

import java.util.Arrays;
import java.util.List;

public class CallDecisionMaker extends BaseCallDecisionMaker implements BaseCallDecisionMaker.ServerDecisionListener {

    public interface PrecallScreenListener {
        void onShouldShowPrecallScreen(int type);
    }

    private PrecallScreenListener mPrecallListener;
    private FragmentActivity mActivity;

    public CallDecisionMaker(Context context,
                             CallDecisionListener listener,
                             PrecallScreenListener precallListener,
                             FragmentActivity activity) {
        super(context, listener);
        mPrecallListener = precallListener;
        mActivity = activity;
    }

    @Override
    public void init(String number) {
        // Null is rejected first, so the checks below never receive null.
        if ((number == null)) {
            mListener.onNumberDenied(CallDenialReason.NUMBER_IS_NULL);
        } else if (isPlatformNumber(number)) {
            mListener.onNumberAccepted();
        } else if (executeDebugCommands(number)) {
            mListener.onNumberDenied(CallDenialReason.EASTER_EGG);
        } else if (containsInvalidChars(number)) {
            mListener.onNumberDenied(CallDenialReason.NOT_ALLOWED_CHARACTERS);
        } else if (isFreeNumber(number)) {
            mPrecallListener.onShouldShowPrecallScreen(PreCallActivity.CALL_TYPE_VIRGIN);
        } else if (isEmergencyNumber(number)) {
            mListener.onNumberDenied(CallDenialReason.GSM_ONLY_DESTINATION);
        } else if (isBlockedNumber(number)) {
            mPrecallListener.onShouldShowPrecallScreen(PreCallActivity.CALL_TYPE_NOT_AUTHORIZED);
        } else if (isUnauthorizedNumber(number)) {
            mPrecallListener.onShouldShowPrecallScreen(PreCallActivity.CALL_TYPE_FREE);
        } else {
            // prepare number for server.
            String preparedNumber = prepareNumberForServerCheck(number, mContext);

            // check the number with the server
            checkNumberWithServer(mContext, preparedNumber, this);
        }
    }

    @Override
    public void serverRespondedWithDecisionAndError(CallAuthorizationManager.Decision decision, String optionalErrorMessage) {
        // Pending and suspended statuses both show the suspended dialog. Archived, deleted and
        // disabled statuses log out with a reason key.
        switch (decision) {
            case POSITIVE:
                mPrecallListener.onShouldShowPrecallScreen(PreCallActivity.CALL_TYPE_INCLUSIVE);
                break;
            case ENDUSER_STATUS_ARCHIVED:
            case ENDUSER_STATUS_DELETED:
                LogoutUtils.logoutWithDialog(mActivity, "end_user_archived_or_deleted");
                break;
            case ENDUSER_STATUS_PENDING:
                LogoutUtils.showSuspendedDialog(mActivity, true);
                break;
            case ENDUSER_STATUS_SUSPENDED:
                LogoutUtils.showSuspendedDialog(mActivity, true);
                break;
            case SUBSCRIBER_STATUS_DISABLED:
                LogoutUtils.logoutWithDialog(mActivity, "subscriber_user_disabled");
                break;
            case SUBSCRIBER_STATUS_DELETED:
                LogoutUtils.logoutWithDialog(mActivity, "subscriber_user_deleted");
                break;
            case ERROR:
                // a platform error still lets the call through
                if (mContext.getString(R.string.error_platform).equals(optionalErrorMessage)) {
                    mListener.onNumberAccepted();
                    return;
                }
            case SUBSCRIBER_NOT_ENABLED:
            case ENDUSER_NOT_ACTIVE:
                mListener.onServerNegativeDecision(decision, optionalErrorMessage);
                break;
            // Any decision not listed above shows the non-inclusive precall screen.
            default:
                mPrecallListener.onShouldShowPrecallScreen(PreCallActivity.CALL_TYPE_NON_INCLUSIVE);
        }
    }

    @Override
    public boolean isEmergencyNumber(String number) {
        // This is an exact match against the client_numbers array, which is read from resources on
        // every call.
        List<String> clientNumbers = Arrays.asList(mContext.getResources().getStringArray(R.array.client_numbers));
        return clientNumbers.contains(number);
    }

    /**
     *	Returns true if the number can not be authorized by the server.
     */
    public boolean isUnauthorizedNumber(String number) {
        String[] arr = mContext.getResources().getStringArray(R.array.call_decision_maker_unauthorized_numbers);

        // This is a prefix match: the first entry the number starts with returns true.
        for (String prefix : arr) {
            if (number.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     *	Check the dialed number against the list of known free numbers and free prefixes.
     */
    public boolean isFreeNumber(String number) {
        List<String> prefixList = Arrays.asList(mContext.getResources().getStringArray(R.array.call_decision_maker_free_numbers_prefixes));

        // A free prefix counts only for numbers of exactly ten characters. A nine-character number
        // with a free prefix falls through to the exact-number list.
        if (number.length() == 10 && isPrefixed(number, prefixList)) {
            return true;
        } else {
            return Arrays.asList(mContext.getResources().getStringArray(R.array.call_decision_maker_free_numbers)).contains(number);
        }
    }

    /**
     *	Create a number that matches the given number, but has a uniform style.
     */

    public String prepareNumberForServerCheck(String dialedNumber, Context context) {
        // Only the first matching rule applies. "00 32 2" strips to "00322" and becomes "322";
        // "+32 2" becomes "322"; "0470 12 34 56" becomes config_prefix followed by "470123456".
        String tmpNumber = stripNumber(dialedNumber);

        if (tmpNumber.startsWith("00")) {
            tmpNumber = tmpNumber.replaceFirst("00", "");
        } else if (tmpNumber.startsWith("0")) {
            tmpNumber = tmpNumber.replaceFirst("0", context.getResources().getString(R.string.config_prefix));
        } else if (tmpNumber.startsWith("+")) {
            // replace removes every plus sign, not only the leading one.
            tmpNumber = tmpNumber.replace("+", "");
        }

        return tmpNumber;
    }

    /**
     *	Check the number against the lists of blocked numbers and prefixes.
     *
     *	Return true if blocked.
     *	Return false if not blocked.
     *	Return false if exception.
     */

    public boolean isBlockedNumber(String number) {
        List<String> blockedNumbers = Arrays.asList(mContext.getResources().getStringArray(R.array.call_decision_maker_blocked_numbers));
        List<String> blockedPrefixes = Arrays.asList(mContext.getResources().getStringArray(R.array.call_decision_maker_blocked_prefixes));

        List<String> exceptions = Arrays.asList(mContext.getResources().getStringArray(R.array.call_decision_maker_exceptions));
        List<String> exceptionPrefixes = Arrays.asList(mContext.getResources().getStringArray(R.array.call_decision_maker_exception_prefixes));

        // Check to see whether we have an exception
        if (exceptions.contains(number) || isPrefixed(number, exceptionPrefixes)) {
            return false;
        }		
        else {
            if (isPrefixed(number, blockedPrefixes)) {
                return true;
            }
            else if (blockedNumbers.contains(number) || number.length() < 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Characters outside the class are kept, such as a plus sign, so prepareNumberForServerCheck
     * can still see a leading "+".
     */
    private String stripNumber(String phoneNumber) {
        // removes dashes, spaces, brackets, slashes and dots
        return phoneNumber.replaceAll("[- ()/.]", "");
    }

}
