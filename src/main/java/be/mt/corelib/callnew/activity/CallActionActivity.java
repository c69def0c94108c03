/*
 * Runs a call action carried in an intent and then closes. getHangupIntent builds the intent with
 * the action code. onCreate reads the code, hands it to handleAction and finishes at once. The
 * hangup runs on an AsyncTask background thread and stops the current call if there is one.
 */
package be.mt.corelib.callnew.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.Call;

public class CallActionActivity extends Activity {

    private static final int ACTION_HANGUP   = 0;

    private static final String EXTRA_ACTION = "CallActionActivity.EXTRA_ACTION";


    public static Intent getHangupIntent(Context context) {
        return getIntent(context, ACTION_HANGUP);
    }


    private static Intent getIntent(Context context, int action) {
        Intent result = new Intent(context, CallActionActivity.class);
        result.putExtra(EXTRA_ACTION, action);
        // NEW_TASK allows the intent to be started from a context that is not an activity.
        result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return result;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras.containsKey(EXTRA_ACTION)) {
            handleAction(extras.getInt(EXTRA_ACTION));
        }

        // The background task does not use the activity, so finishing here does not stop the
        // hangup.
        finish();
    }


    private void handleAction(int action) {
        switch (action) {
            case ACTION_HANGUP:
                (new HangupTask()).execute();
                break;
        }
    }


    private class HangupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Call call = BaseApplication.App.CallManager.getCurrentCall();
            // With no active call the hangup does nothing.
            if (call != null) {
                call.stop();
            }
            return null;
        }
    }
}
