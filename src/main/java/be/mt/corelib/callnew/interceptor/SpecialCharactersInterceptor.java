/*
 * Rejects any dialled number that contains '#', '*' or '&' by throwing an error-dialog intent, and
 * lets every other number through with null.
 */
package be.mt.corelib.callnew.interceptor;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.CallInterceptor;

public class SpecialCharactersInterceptor implements CallInterceptor {

    /**
     * Checked as substrings, so one such character anywhere in the number is enough, for example
     * "12*3".
     */
    private static final String[] INVALID_VALUES = {"#", "*", "&"};

    private final Context mContext;

    public SpecialCharactersInterceptor(Context context) {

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

        for (String value : INVALID_VALUES) {

            // The loop stops at the first hit, because the exception leaves the method, so only
            // one dialog is ever built.
            if (number.contains(value)) {

                Intent intent =
                        DialogActivity.getOkButtonIntent(mContext, R.string.dialog_title_error,
                                R.string.dialog_message_no_scpecial_characters, null, null);

                throw new CallException(intent);
            }
        }

        return null;
    }
}
