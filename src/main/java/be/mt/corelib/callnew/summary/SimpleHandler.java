/*
 * Uploads the call summary through the application's CallManager and always returns a null intent,
 * ignoring any IOException from the upload.
 */
package be.mt.corelib.callnew.summary;

import android.content.Intent;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.model.CallSummary;

import java.io.IOException;

public class SimpleHandler implements Call.CallSummaryHandler {


    public SimpleHandler(){
    }


    @Override
    public Intent handleCallSummary(Call call, CallSummary summary) {
        Intent intent = null;

        try {
            BaseApplication.App.CallManager.sendSummary(summary);
        }
        catch(IOException ex){
            /*just send*/
        }
        return intent;
    }
}
