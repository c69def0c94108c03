/*
 * Screen for the change-number flow: it requests an SMS code for the number passed in
 * EXTRA_IDENTITY_NUMBER and verifies the entered code through the application's ChangeNumberCheck,
 * each on a background task. The overridden requestSms() and submitCode() start those tasks, and
 * outcomes go back to the caller through setResult, with RESULT_OK and the number on success.
 */
package be.mt.corelib.provisioning.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.provisioning.check.ChangeNumberCheck;
import be.mt.corelib.provisioning.check.VerificationCheck;

import java.io.IOException;

public class ChangeNumberVerificationActivity extends SimpleVerificationCodeActivity {
    private ChangeNumberCheck mChangeNumberCheck;
    public static final String EXTRA_IDENTITY_NUMBER =
            "ChangeNumberVerificationActivity.EXTRA_IDENTITY_NUMBER";
    private String mIdentityNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The number is required; without it the activity throws at creation instead of running
        // the flow with no target.
        mIdentityNumber = intent.getStringExtra(EXTRA_IDENTITY_NUMBER);

        if (mIdentityNumber == null) {
            throw new RuntimeException("EXTRA_IDENTITY_NUMBER required.");
        }

        // getCheck throws if no ChangeNumberCheck was added to the application's
        // ProvisioningManager.
        mChangeNumberCheck = BaseApplication.App.ProvisioningManager.getCheck(ChangeNumberCheck.class);

        mCheckAutoVerification = false;
    }

    @Override
    protected void submitCode(String code) {
        new VerificationTask().execute(code);
    }

    @Override
    protected void requestSms() {
        // mCodeRequestInProgress is set in onPreExecute and cleared after every outcome, so
        // requests made while one is running are dropped.
        if (!mCodeRequestInProgress) {
            new RequestCodeTask().execute();
        }
    }

    @Override
    protected void doMaxAttemptsAction() {
        // Gives up as cancelled, with no number returned to the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    private class RequestCodeTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected void onPreExecute() {
            mCodeRequestInProgress = true;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception error = null;
            try {
                mChangeNumberCheck.requestSmsCode(mIdentityNumber);
            }
            catch (ChangeNumberCheck.ChangeNumberException | IOException e) {
                error = e;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // A ChangeNumberException closes the screen without setting a result; an IOException
            // only shows a toast and leaves the user free to request again.
            if (result == null) {
                Toast.makeText(ChangeNumberVerificationActivity.this,
                        R.string.sending_sms,
                        Toast.LENGTH_LONG).show();
            }
            else if (result instanceof ChangeNumberCheck.ChangeNumberException) {
                finish();
            }
            else if (result instanceof IOException) {
                Toast.makeText(ChangeNumberVerificationActivity.this,
                        R.string.request_sms_failed_title,
                        Toast.LENGTH_LONG).show();
            }
            mCodeRequestInProgress = false;
        }
    }

    private class VerificationTask extends AsyncTask<String, Void, Exception> {
        @Override
        protected void onPreExecute() {
            showSubmitCodeDialog();
        }

        @Override
        protected Exception doInBackground(String... params) {
            Exception error = null;
            String code = null;
            // Without a parameter the code stays null and is still passed to verifyIdentity.
            if (params.length > 0) {
                code = params[0];
            }

            try {
                mChangeNumberCheck.verifyIdentity(mIdentityNumber, code);
            }
            catch (VerificationCheck.VerificationException | ChangeNumberCheck.ChangeNumberException | IOException e) {
                error = e;
            }

            return error;
        }

        @Override
        protected void onPostExecute(Exception result) {
            hideSubmitCodeDialog();

            // Success returns the identity number as result data so the caller knows which number
            // was verified.
            if (result == null) {
                Intent data = new Intent();
                data.putExtra(ChangeNumberVerificationActivity.EXTRA_IDENTITY_NUMBER, mIdentityNumber);
                setResult(RESULT_OK, data);
                finish();
            }
            else if (result instanceof ChangeNumberCheck.ChangeNumberException) {
                setResult(RESULT_CANCELED);
                finish();
            }
            else if (result instanceof VerificationCheck.VerificationException) {
                handleVerificationException((VerificationCheck.VerificationException) result);
            }
            else if (result instanceof IOException) {
                showNetworkErrorMessage();
            }
        }

        public void handleVerificationException(VerificationCheck.VerificationException e) {
            // MAX_ATTEMPTS shows the inherited message, MAX_DEVICES cancels the screen, and any
            // other reason is treated as a wrong code the user can retry.
            if (e.getReason() == VerificationCheck.VerificationException.Reason.MAX_ATTEMPTS) {
                showMaxAttemptsMessage();
            }
            else if (e.getReason() == VerificationCheck.VerificationException.Reason.MAX_DEVICES) {
                setResult(RESULT_CANCELED);
                finish();
            }
            else {
                showWrongCodeMessage();
            }
        }
    }
}
