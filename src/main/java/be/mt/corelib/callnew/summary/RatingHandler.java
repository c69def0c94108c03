/*
 * Uploads the call summary and, for calls longer than a minimum duration, returns an intent that
 * opens CallSummaryActivity with that summary.
 */
package be.mt.corelib.callnew.summary;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.activities.CallSummaryActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.model.CallSummary;

import java.io.IOException;

public class RatingHandler implements Call.CallSummaryHandler{

    private final Context mContext;
    private final long mMinCallMillis;

    public RatingHandler(Context context){
        mContext = context;
        mMinCallMillis = 0;
    }

    public RatingHandler(Context context, long minCallMillis){
        mContext = context;
        mMinCallMillis = minCallMillis;
    }

    @Override
    public Intent handleCallSummary(Call call, CallSummary summary) {
        Intent intent = null;

        try {
            BaseApplication.App.CallManager.sendSummary(summary);
            // The test is strictly greater, so with the default minimum of 0 a call of 0 ms gets
            // no intent. An IOException from sendSummary skips this block, so a failed upload also
            // returns null.
            if (mMinCallMillis < call.getDurationMillis()) {

                intent = new Intent(mContext, CallSummaryActivity.class);
                intent.putExtra(CallSummaryActivity.EXTRA_CALL, summary);
                // NEW_TASK lets the intent be started from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        catch(IOException ex){
            /*just send*/
        }
        return intent;
    }
}
