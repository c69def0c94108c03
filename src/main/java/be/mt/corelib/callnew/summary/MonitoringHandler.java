/*
 * Reports monitoring data for each finished call, optionally after another summary handler runs.
 * The summary's SIP call id feeds a MonitoringData, whose log description is saved as a
 * MonitoringException through HockeyApp and sent with the pending stack traces. Without a
 * delegate, the upload runs on the calling thread and no intent is returned.
 */
package be.mt.corelib.callnew.summary;

import android.content.Context;
import android.content.Intent;

import be.mt.corelib.callnew.Call;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.MonitoringData;
import be.mt.corelib.remote.exception.MonitoringException;
import be.mt.corelib.util.DebugLog;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.internal.ExceptionHandler;

public class MonitoringHandler implements Call.CallSummaryHandler{

    private final Context mContext;
    /**
     * Optional delegate. It is null with the one-argument constructor, which selects the
     * synchronous path.
     */
    private final Call.CallSummaryHandler mHandler;

    public MonitoringHandler(Context context){
        mContext = context;
        mHandler = null;
    }

    public MonitoringHandler(Context context, Call.CallSummaryHandler handler){
        mContext = context;
        mHandler = handler;
    }

    @Override
    public Intent handleCallSummary(Call call, CallSummary summary) {
        Intent intent = null;

        if(mHandler == null) {
            sendMonitoringData(summary.getSipCallId());
        }else{
            intent = mHandler.handleCallSummary(call, summary);
            // The delegate runs first, so its intent is returned without waiting for the upload,
            // which runs on its own thread.
            sendMonitoringDataAsync(summary.getSipCallId());
        }
        return intent;
    }

    private void sendMonitoringDataAsync(final String summaryId) {
        new Thread() {
            @Override
            public void run() {
                sendMonitoringData(summaryId);
            }
        }.start();
    }

    private void sendMonitoringData(String summaryId) {
        MonitoringData data = new MonitoringData(mContext, summaryId);
        data.update();

        String description = data.toLogcat(DebugLog.CATEGORY_CALLACTIVITY);
        // The description travels as the message of a saved exception, so it goes out through the
        // crash report upload started just below.
        ExceptionHandler.saveException(new MonitoringException(description), null);
        CrashManager.submitStackTraces(mContext, new CrashManagerListener(){
            @Override
            public Boolean onCrashesFound() {
                return true;
            }
        });
    }
}
