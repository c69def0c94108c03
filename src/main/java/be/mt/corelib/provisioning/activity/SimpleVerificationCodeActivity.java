/*
 * Drives the screen where the user types the verification code received by SMS, can ask for a new
 * SMS, and leaves for whatever Intent the provisioning flow returns. Typing enables the submit
 * button once enough characters are present, and submitting runs VerificationTask off the main
 * thread while a progress dialog is shown. RequestCodeTask asks for a fresh code, and
 * mCodeRequestInProgress keeps more than one of these from running at a time. While resumed, the
 * activity also listens to VerificationCheck for automatic verification, which drives the same
 * progress dialog and can finish the screen by itself. Every outcome either starts the returned
 * Intent and finishes, or shows a dialog or toast and keeps the screen open.
 */
package be.mt.corelib.provisioning.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.check.VerificationCheck;
import be.mt.corelib.util.DialogFragmentUtil;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.IOException;

public class SimpleVerificationCodeActivity extends SherlockFragmentActivity {

    private static final String FRAGMENT_SUBMIT_CODE_PROGRESS_DIALOG = "FRAGMENT_SUBMIT_CODE_PROGRESS_DIALOG";
    private static final String FRAGMENT_VERIFICATION_FAILED_DIALOG = "FRAGMENT_VERIFICATION_FAILED_DIALOG";
    private static final String FRAGMENT_WRONG_CODE_DIALOG = "FRAGMENT_WRONG_CODE_DIALOG";
    private static final String FRAGMENT_MAX_ATTEMPTS_DIALOG = "FRAGMENT_MAX_ATTEMPTS_DIALOG";
    private static final String FRAGMENT_MAX_CODE_REQUESTS = "FRAGMENT_MAX_CODE_REQUESTS";

    /**
     * Read only when the user confirms the max-code-requests dialog: true just finishes this
     * screen, false resets provisioning and starts the Intent that reset returns without
     * finishing.
     */
    protected static boolean FINISH_ON_MAX_CODE_REQUEST = false;
    protected EditText codeEditText;
    protected Button submitCodeButton;
    protected TextView requestSmsButton;
    protected CherryDialogFragment submitCodeDialog;
    protected VerificationCheck mVerificationCheck;
    /**
     * Set and cleared only in RequestCodeTask's onPreExecute and onPostExecute, both on the main
     * thread, so extra taps during a request are ignored without locking.
     */
    protected boolean mCodeRequestInProgress = false;
    /**
     * When false, onResume ignores a stored auto-verified result and only registers the listener.
     */
    protected boolean mCheckAutoVerification = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_code);
        codeEditText = (EditText) findViewById(R.id.code_field);
        requestSmsButton = (TextView) findViewById(R.id.request_sms);
        submitCodeButton = (Button) findViewById(R.id.submit_code);
        // The button starts disabled and with no click listener, since the field is empty; the
        // TextWatcher below turns both on together.
        submitCodeButton.setEnabled(false);

        // Used only for the auto-verification listener and result; the background tasks look the
        // check up again through getVerificationCheck.
        mVerificationCheck = BaseApplication.App.ProvisioningManager.getCheck(VerificationCheck.class);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String code = codeEditText.getText().toString().trim();
                submitCode(code);
            }

        };

        TextWatcher textWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Compares the raw length, spaces included, with the configured code length, while
                // the click handler trims; with a length of 6, typing six characters enables the
                // button and deleting one disables it and drops its listener.
                if (s.length() >= getResources().getInteger(R.integer.config_provisioning_code_length)) {
                    submitCodeButton.setOnClickListener(listener);
                    submitCodeButton.setEnabled(true);
                } else {
                    submitCodeButton.setOnClickListener(null);
                    submitCodeButton.setEnabled(false);
                }
            }
        };

        codeEditText.addTextChangedListener(textWatcher);

        String originalText = requestSmsButton.getText().toString();
        SpannableString content = new SpannableString(originalText);
        // Underlines the whole label so the plain TextView reads as a link.
        content.setSpan(new UnderlineSpan(), 0, originalText.length(), 0);
        requestSmsButton.setText(content);

        requestSmsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestSms();
                    }
                }
        );

        // Default result for a caller using startActivityForResult; no path in this class sets
        // another.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final Intent autoVerificationResult = mVerificationCheck.getAutoVerifiedResult();
        // If automatic verification already finished, for example while the screen was paused, its
        // Intent is started right away instead of showing the form.
        if (mCheckAutoVerification && autoVerificationResult != null) {
            startActivity(autoVerificationResult);
            finish();
        } else {
            // Registered only while resumed and removed in onPause, so callbacks never touch this
            // screen's views or dialogs in the background.
            mVerificationCheck.setAutoVerificationListener(mAutoVerificationListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVerificationCheck.setAutoVerificationListener(null);
    }

    /**
     * Mirrors a manual submit: the progress dialog and disabled button while checking, and on
     * success the same start-then-finish as VerificationTask.
     */
    private VerificationCheck.AutoVerificationListener mAutoVerificationListener =
            new VerificationCheck.AutoVerificationListener() {
                @Override
                public void onAutoVerificationStarted() {
                    submitCodeButton.setEnabled(false);
                    showSubmitCodeDialog();
                }

                @Override
                public void onAutoVerificationFailed() {
                    hideSubmitCodeDialog();
                    submitCodeButton.setEnabled(true);
                }

                @Override
                public void onAutoVerificationSucceeded(Intent result) {
                    hideSubmitCodeDialog();
                    submitCodeButton.setEnabled(true);
                    startActivity(result);
                    finish();
                }
            };

    protected void submitCode(String code) {
        // A new task for every submit; nothing here stops a second submit from running alongside,
        // though the progress dialog covers the screen while one runs.
        new VerificationTask().execute(code);
    }

    protected void requestSms() {
        // Only one code request runs at a time; a tap during a request does nothing and gives no
        // feedback.
        if (!mCodeRequestInProgress) {
            new RequestCodeTask().execute();
        }
    }

    protected void showMaxCodeRequestDialog(int maxRequests) {
        String title = getString(R.string.maximum_sms_asked);
        String message = getString(R.string.maximum_sms_asked_reached)
                .replace("5", "" + maxRequests);
        CherryDialogFragment dialog = DialogFragmentUtil.createCherryDialog(title, message);
        dialog.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (FINISH_ON_MAX_CODE_REQUEST) {
                            finish();
                        } else {
                            Intent intent = BaseApplication.getProvisioningManager().reset();
                            startActivity(intent);
                        }
                    }
                });
        // Not cancelable, so the only way out is the OK button and its finish or reset.
        dialog.setCancelable(false);
        // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState, for
        // example when a task ends while the activity is stopped, at the risk of the dialog being
        // lost on recreation.
        getSupportFragmentManager().beginTransaction().add(dialog, FRAGMENT_MAX_CODE_REQUESTS).commitAllowingStateLoss();
    }

    protected void showSubmitCodeDialog() {
        // Dismisses any earlier progress dialog first, so the field always refers to the one on
        // screen and a second show from auto-verification and a manual submit does not stack two.
        hideSubmitCodeDialog();
        submitCodeDialog = DialogFragmentUtil.createCherryProgressDialog(null, getString(R.string.verifynumber_dialog_message));
        submitCodeDialog.show(getSupportFragmentManager(), FRAGMENT_SUBMIT_CODE_PROGRESS_DIALOG);
    }

    protected void hideSubmitCodeDialog() {
        if (submitCodeDialog != null) {
            // The field is not cleared afterwards, so calling this again dismisses the same
            // fragment again.
            submitCodeDialog.dismissAllowingStateLoss();
        }
    }

    protected void showWrongCodeMessage() {
        CherryDialogFragment d = DialogFragmentUtil.createCherryOkDialog(getApplicationContext(),
                getString(R.string.verification_failed),
                getString(R.string.check_verification_code));
        getSupportFragmentManager().beginTransaction().add(d, FRAGMENT_WRONG_CODE_DIALOG).commitAllowingStateLoss();
    }

    protected void showMaxAttemptsMessage() {
        CherryDialogFragment d = DialogFragmentUtil.createCherryOkDialog(getApplicationContext(),
                getString(R.string.max_attempts_title),
                getString(R.string.max_attempts_error));

        d.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doMaxAttemptsAction();
                    }
                });
        getSupportFragmentManager().beginTransaction().add(d, FRAGMENT_MAX_ATTEMPTS_DIALOG).commitAllowingStateLoss();
    }

    /**
     * Reset returns the Intent for the start of provisioning; this screen is finished so Back does
     * not return to it.
     */
    protected void doMaxAttemptsAction() {
        Intent intent = BaseApplication.getProvisioningManager().reset();
        startActivity(intent);
        finish();
    }

    protected void showNetworkErrorMessage() {
        String message = getString(R.string.dialog_unexpected_error_message);
        CherryDialogFragment d = DialogFragmentUtil.createCherryOkDialog(getApplicationContext(),
                getString(R.string.dialog_title_error), message);
        getSupportFragmentManager().beginTransaction().add(d, FRAGMENT_VERIFICATION_FAILED_DIALOG).commitAllowingStateLoss();
    }

    /**
     * Both background tasks get their check through this method, so an override changes the check
     * they call.
     */
    protected VerificationCheck getVerificationCheck(ProvisioningManager manager) {
        return manager.getCheck(VerificationCheck.class);
    }

    /**
     * Asks the server for a new SMS code; results are kept in fields in doInBackground and acted
     * on in onPostExecute on the main thread.
     */
    private class RequestCodeTask extends AsyncTask<Void, Void, Intent> {

        VerificationCheck.MaxCodeRequestsException mMaxCodeRequestsException;
        IOException mIOException;

        protected void onPreExecute() {
            mCodeRequestInProgress = true;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            Intent intent = null;
            try {
                ProvisioningManager manager = BaseApplication.getProvisioningManager();
                VerificationCheck check = getVerificationCheck(manager);
                // A number that is already verified skips the SMS and goes straight to
                // provisioning, whose ProvisioningException or IOException is caught by the outer
                // handlers.
                try {
                    check.requestCode();
                } catch (VerificationCheck.AlreadyVerifiedException e) {
                    intent = manager.provision();
                }
            } catch (VerificationCheck.MaxCodeRequestsException e) {
                mMaxCodeRequestsException = e;
            } catch (ProvisioningException e) {
                intent = e.getIntent();
            } catch (IOException e) {
                mIOException = e;
            }
            return intent;
        }

        @Override
        protected void onPostExecute(Intent result) {
            // Precedence: an Intent always wins, then the max-requests dialog, then the network
            // toast; with none of these the request succeeded and the "sending" toast is shown.
            if (result != null) {
                startActivity(result);
                finish();
            } else if (mMaxCodeRequestsException != null) {
                showMaxCodeRequestDialog(mMaxCodeRequestsException.getRequestsCount());
            } else if (mIOException != null) {
                Toast.makeText(SimpleVerificationCodeActivity.this, R.string.request_sms_failed_title,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SimpleVerificationCodeActivity.this, R.string.sending_sms,
                        Toast.LENGTH_LONG).show();
            }
            // Cleared after every outcome, including failures, so the user can ask again.
            mCodeRequestInProgress = false;
        }
    }

    /**
     * Sends the typed code for checking while the progress dialog is shown, then starts the
     * returned Intent or reports the failure.
     */
    private class VerificationTask extends AsyncTask<String, Void, Intent> {

        private VerificationCheck.VerificationException mVerificationException = null;
        private IOException mIOException = null;

        @Override
        protected void onPreExecute() {
            showSubmitCodeDialog();
        }

        @Override
        protected Intent doInBackground(String... params) {
            Intent intent = null;
            // An empty parameter list passes null as the code to verifyCode.
            final String code = params.length > 0 ? params[0] : null;
            try {
                ProvisioningManager manager = BaseApplication.getProvisioningManager();
                VerificationCheck check = getVerificationCheck(manager);
                // A ProvisioningException carries its own Intent, which is started like a normal
                // result, for example to move the user to another step.
                intent = check.verifyCode(manager, code);
            } catch (VerificationCheck.VerificationException e) {
                mVerificationException = e;
            } catch (ProvisioningException e) {
                intent = e.getIntent();
            } catch (IOException io) {
                mIOException = io;
            }
            return intent;

        }

        @Override
        protected void onPostExecute(Intent result) {
            // The dialog is hidden first on every path; if no Intent and no exception came back,
            // nothing else happens and the form stays open.
            hideSubmitCodeDialog();
            if (result != null) {
                startActivity(result);
                finish();
            } else if (mVerificationException != null) {
                handleVerificationException(mVerificationException);
            } else if (mIOException != null) {
                showNetworkErrorMessage();
            }
        }

        public void handleVerificationException(VerificationCheck.VerificationException ex) {
            // MAX_ATTEMPTS leads to the dialog whose OK resets provisioning.
            if (ex.getReason() == VerificationCheck.VerificationException.Reason.MAX_ATTEMPTS) {
                showMaxAttemptsMessage();
            } else if (ex.getReason() != VerificationCheck.VerificationException.Reason.MAX_DEVICES) {
                showWrongCodeMessage();
            }
        }
    }
}
