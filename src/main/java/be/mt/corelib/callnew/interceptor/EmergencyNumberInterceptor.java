/*
 * Takes over dialled numbers that are exactly three characters long. With a valid SIM card it
 * hands the number to the GSM path in SpecialNumberInterceptor by throwing the resulting intent.
 * Without a valid SIM card it throws an OK-dialog intent that explains that emergency calls need
 * one. Any other length passes on as null.
 */
package be.mt.corelib.callnew.interceptor;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.CallInterceptor;

public class EmergencyNumberInterceptor implements CallInterceptor {

    private final Context mContext;

    public EmergencyNumberInterceptor(Context context) {

        mContext = context;
    }

    @Override
    public void checkOutgoing(Call call) throws CallException {
    }

    @Override
    public void checkIncoming(Call call) throws CallException {
    }

    @Override
    public String quickCheckOutgoing(String number) throws CallException {

        // Only the length is checked, so any three-character input such as "123" is sent down this
        // path as well.
        if (number.length() == 3) {

            if (CherryUtils.isSimCardValid(mContext)) {

                // For "112", callGsm starts the native dialer itself and returns null. For other
                // numbers it returns null when no other app takes ACTION_CALL, so the exception
                // may carry no intent.
                Intent intent = SpecialNumberInterceptor.callGsm(number, mContext);

                throw new CallException(intent);

            } else {

                Intent intent = DialogActivity.getOkButtonIntent(mContext,
                        R.string.newoutgoingcallactivityPrivileged__dialog__emergency_no_sim_title,
                        R.string.newoutgoingcallactivityPrivileged__dialog__emergency_no_sim_message, null, null);

                throw new CallException(intent);
            }
        }

        return null;
    }
}
