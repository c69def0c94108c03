/*
 * Turns a tel URI into an outgoing call. The part after the scheme, stripped of separators, goes
 * to the call manager, and the returned intent is started. On a CallException the exception's
 * intent is started if it has one. The activity then closes.
 */
package be.mt.corelib.callnew.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.CallException;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Simple Activity that creates an Outgoing Call. Used to handle a TEL URI.
 */
public class CallStarterActivity extends SherlockActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        String number = data.getSchemeSpecificPart();

        // Removes formatting such as spaces, dashes and brackets, keeping digits and dial
        // characters.
        number = PhoneNumberUtils.stripSeparators(number);

        try {
            Intent intent = BaseApplication.App.CallManager.makeCall(number);
            startActivity(intent);
        } catch (CallException e) {
            Intent intent = e.getIntent();
            if (intent != null) {
                startActivity(intent);
            }
        }

        finish();
    }
}
