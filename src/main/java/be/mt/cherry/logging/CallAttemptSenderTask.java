/*
 * Sends one call attempt reason to the call summary manager on an AsyncTask worker thread, logging
 * I/O failures instead of passing them on.
 */
package be.mt.cherry.logging;

import android.os.AsyncTask;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;

/**
 * Task to send out anonymized callstats. Put in background
 *
 */
public class CallAttemptSenderTask extends AsyncTask<CallApi.CallAttemptReason, Integer, Void> {
    @Override
    protected Void doInBackground(CallApi.CallAttemptReason... params) {
        try {
            // Only the first reason is sent, and execute must be given at least one, because an
            // empty varargs array makes params[0] throw.
            BaseApplication.App.CallSummaryManager.addCallAttempt(params[0]);
        } catch (IOException e) {
            DebugLog.e(DebugLog.CATEGORY_CALL, "exception occured while sending anonymous callstat", e);
        }

        return null;
    }
}
