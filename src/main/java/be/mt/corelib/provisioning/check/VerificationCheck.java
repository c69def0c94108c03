/*
 * Gates provisioning on verifying the account's phone number with an SMS code, with optional
 * automatic verification from incoming messages. Two values persist in private preferences: a
 * verified flag and the number of code requests made. check passes once the flag is set. Otherwise
 * it requests a first code when the count is zero and throws VerificationException carrying an
 * intent for the verify activity. requestCode enforces the request limit. verifyCode delegates to
 * the subclass's doVerifyCode, sets the flag and reruns provisioning. VerificationSmsReceiver
 * pulls codes out of incoming SMS and runs AutoVerificationTask, which reports progress through
 * synchronized notify methods to an optional listener.
 */
package be.mt.corelib.provisioning.check;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.VerificationApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class VerificationCheck extends ProvisioningCheck {
    protected final Context mContext;

    protected final AuthManager mAuthManager;

    protected final RemoteApiProvider mRemote;

    protected final Class<? extends Activity> mVerifyActivityClass;

    /**
     * Upper bound on code requests checked by requestCode; the shorter constructor uses 6.
     */
    protected final int mMaxSmsRequestCount;

    protected final AppInfo mAppInfo;

    /**
     * Never null after construction; the constructor falls back to DefaultSmsCodeParser when given
     * null.
     */
    protected final SmsCodeParser mSmsCodeParser;

    /**
     * Called from the notify methods. AutoVerificationTask invokes those from onPreExecute and
     * onPostExecute, which AsyncTask runs on the main thread. A successful result is always passed
     * as a non-null intent.
     */
    public interface AutoVerificationListener {
        public abstract void onAutoVerificationStarted();

        public abstract void onAutoVerificationSucceeded(Intent verifyIntent);

        public abstract void onAutoVerificationFailed();
    }

    private AutoVerificationListener mAutoVerificationListener;

    /**
     * Outcome of the last automatic run. It is null before any run finishes and after a run that
     * failed.
     */
    private Intent mAutoVerificationResult = null;

    /**
     * True between the started and finished notifications. It lets a listener registered mid-run
     * still get the start callback.
     */
    private boolean mAutoVerificationOngoing = false;

    protected static final int DEFAULT_MAX_SMS_REQUEST_COUNT = 6;

    protected static final String PREFERENCES_NAME = "VerificationCheck.PREFERENCES";

    private static final String PREFERENCE_VERIFIED = "VerificationCheck.PREFERENCE_VERIFIED";

    private static final String PREFERENCE_CODE_REQUEST_COUNT =
            "VerificationCheck.PREFERENCE_CODE_REQUEST_COUNT";

    public VerificationCheck(Context context, AuthManager authManager, RemoteApiProvider remote,
                                AppInfo appInfo, Class<? extends Activity> verifyActivityClass,
                                int maxSmsRequestCount, SmsCodeParser smsCodeParser) {
        mContext = context;
        mAuthManager = authManager;
        mVerifyActivityClass = verifyActivityClass;
        mMaxSmsRequestCount = maxSmsRequestCount;
        mRemote = remote;
        mAppInfo = appInfo;
        mSmsCodeParser = smsCodeParser != null ? smsCodeParser : new DefaultSmsCodeParser();
    }

    public VerificationCheck(Context context, AuthManager authManager, RemoteApiProvider remote,
                                AppInfo appInfo, Class<? extends Activity> verifyActivityClass,
                                SmsCodeParser smsCodeParser) {
        this(context, authManager, remote, appInfo, verifyActivityClass,
                DEFAULT_MAX_SMS_REQUEST_COUNT, smsCodeParser);
    }

    /**
     * Passing null unregisters the listener. A listener set during a run is told it started, but
     * not about a run that already finished; getAutoVerifiedResult covers that case.
     */
    public synchronized void setAutoVerificationListener(AutoVerificationListener listener) {
        mAutoVerificationListener = listener;

        if (listener != null && mAutoVerificationOngoing) {
            listener.onAutoVerificationStarted();
        }
    }

    /**
     * Synchronized because the value is written by notifyAutoVerificationFinished, which runs on
     * another thread from callers of this method.
     */
    public synchronized Intent getAutoVerifiedResult() {
        return mAutoVerificationResult;
    }

    /**
     * For example, when not verified with a count of 0, requestCode sends a code and raises the
     * count to 1, and WRONG_CODE is thrown even though no code was entered yet. With a count of 3,
     * it throws without a new request. An already verified reply sets the flag and passes. If the
     * limit is 0, requestCode throws MaxCodeRequestsException, which propagates.
     */
    @Override
    public void check() throws ProvisioningException, IOException {
        SharedPreferences prefs = mContext.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (!isVerified(prefs)) {
            int count = getCodeRequestCount(prefs);
            if (count == 0) {
                try {
                    requestCode();
                } catch (AlreadyVerifiedException e) {
                    setVerified(true, prefs);
                    return;
                }
            }
            throw new VerificationException(getIntent(), VerificationException.Reason.WRONG_CODE);
        }
    }

    /**
     * Both keys are cleared in one commit, so the next check starts over with a fresh first
     * request.
     */
    @Override
    public void reset() {
        SharedPreferences.Editor editor = mContext.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(PREFERENCE_VERIFIED);
        editor.remove(PREFERENCE_CODE_REQUEST_COUNT);
        editor.commit();
    }

    /**
     * doVerifyCode signals a rejected code by throwing, so the flag is set only when it returns.
     * The following provision then passes this check. The request count is not reset here.
     */
    public Intent verifyCode(ProvisioningManager provisioningManager, String code)
            throws VerificationException, ProvisioningException, IOException
    {
        doVerifyCode(code);
        SharedPreferences prefs = mContext.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        setVerified(true, prefs);
        return provisioningManager.provision();
    }

    /**
     * Asks the server directly and does not read or change the local flag. A credentials failure
     * invalidates the token and surfaces as a bare IOException. An auth failure becomes
     * ProvisioningException with the auth intent.
     */
    public boolean isNumberVerified() throws ProvisioningException, IOException {
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            VerificationApi api = mRemote.getVerificationApi();
            return api.isNumberVerified(token.getUsername(), token.getPasswordHash());
        } catch (CredentialsException e) {
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new IOException();
        } catch (AuthException e) {
            throw new ProvisioningException(e.getIntent(), e);
        }
    }

    /**
     * With the default limit of 6, counts 0 to 5 may request and a count of 6 throws. The count
     * rises only after doRequestCode returns normally, so a request that fails with IOException or
     * ProvisioningException does not use up a try. An already verified reply records the flag
     * before being rethrown.
     */
    public void requestCode()
            throws MaxCodeRequestsException, AlreadyVerifiedException,
            ProvisioningException, IOException
    {
        SharedPreferences prefs = mContext.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int count = getCodeRequestCount(prefs);
        if (count >= mMaxSmsRequestCount) {
            throw new MaxCodeRequestsException(getIntent(), mMaxSmsRequestCount);
        }
        try {
            doRequestCode();
        } catch (AlreadyVerifiedException e) {
            setVerified(true, prefs);
            throw e;
        }
        setCodeRequestCount(count + 1, prefs);
    }

    /**
     * Protected, with a throws clause, so subclasses may override it with work that can fail.
     */
    protected Intent getIntent() throws ProvisioningException, IOException {
        return new Intent(mContext, mVerifyActivityClass);
    }

    protected boolean isVerified(SharedPreferences prefs) {
        return prefs.getBoolean(PREFERENCE_VERIFIED, false);
    }

    protected void setVerified(boolean value, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCE_VERIFIED, value);
        editor.commit();
    }

    private int getCodeRequestCount(SharedPreferences prefs) {
        return prefs.getInt(PREFERENCE_CODE_REQUEST_COUNT, 0);
    }

    private void setCodeRequestCount(int value, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFERENCE_CODE_REQUEST_COUNT, value);
        editor.commit();
    }

    /**
     * The fourth argument is always false here, because smsRequest is fixed to true. A credentials
     * failure clears the stored credentials and returns AuthManager's intent. isNumberVerified, by
     * contrast, only invalidates the token.
     */
    protected void doRequestCode()
            throws AlreadyVerifiedException, ProvisioningException, IOException
    {
        boolean smsRequest = true;
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
            VerificationApi api = mRemote.getVerificationApi();
            api.requestVerificationSms(token.getUsername(), token.getPasswordHash(),
                    !smsRequest, mAppInfo.flavour);
        } catch (AuthException e) {
            throw new ProvisioningException(e.getIntent(), e);
        } catch (CredentialsException e) {
            mAuthManager.clearCredentials();
            throw new ProvisioningException(mAuthManager.getIntent(), e);
        } catch (IdentityAreadyVerifiedException e) {
            throw new AlreadyVerifiedException();
        }
    }

    /**
     * Must throw on a rejected code. Returning normally makes verifyCode mark the number verified.
     */
    protected abstract void doVerifyCode(String code)
            throws VerificationException, ProvisioningException, IOException;

    synchronized protected void notifyAutoVerificationStarted() {
        mAutoVerificationOngoing = true;
        if (mAutoVerificationListener != null) {
            mAutoVerificationListener.onAutoVerificationStarted();
        }
    }

    synchronized protected void notifyAutoVerificationFinished(Intent verifyIntent) {
        // The result is stored even when no listener is set, so getAutoVerifiedResult can return
        // it later.
        mAutoVerificationResult = verifyIntent;
        // Cleared before the listener runs, so a listener set during the callback is not told the
        // task started.
        mAutoVerificationOngoing = false;
        if (mAutoVerificationListener != null) {
            if (verifyIntent == null) {
                mAutoVerificationListener.onAutoVerificationFailed();
            } else {
                mAutoVerificationListener.onAutoVerificationSucceeded(verifyIntent);
            }
        }
    }

    /**
     * Package-private so that VerificationSmsReceiver can reach the configured parser.
     */
    String getVerificationCode(SmsMessage message) {
        return mSmsCodeParser.getVerificationCode(message);
    }

    /**
     * Context-taking overload for the receiver, which only has the broadcast's context.
     */
    boolean isVerified(Context context) {
        SharedPreferences prefs = context.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return isVerified(prefs);
    }

    public static class VerificationException extends ProvisioningException {
        private static final long serialVersionUID = 1L;

        /**
         * check uses WRONG_CODE for the plain "code needed" state as well as for rejected codes.
         * The message passed to the superclass is always the same.
         */
        public enum Reason {WRONG_CODE, MAX_ATTEMPTS, MAX_DEVICES}
        private Reason mReason;
        public VerificationException(Intent intent, Reason reason) {
            super(intent, "Invalid verification code");
            mReason = reason;
        }

        public Reason getReason() {
            return mReason;
        }
    }

    /**
     * A checked exception that does not extend ProvisioningException, so callers of requestCode
     * must handle it separately.
     */
    public class AlreadyVerifiedException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public class MaxCodeRequestsException extends ProvisioningException {
        private static final long serialVersionUID = -1647068024270538374L;

        private final int mMaxRequests;

        public MaxCodeRequestsException(Intent intent, int maxRequests) {
            super(intent);
            mMaxRequests = maxRequests;
        }

        /**
         * Returns the configured limit, not the current count.
         */
        public int getRequestsCount() {
            return mMaxRequests;
        }
    }

    /**
     * A static nested class holding an explicit reference to the check, so it does not capture a
     * receiver instance.
     */
    private static class AutoVerificationTask extends AsyncTask<Void, Void, Intent> {
        private final List<String> mCodes;

        private final VerificationCheck mCheck;

        public AutoVerificationTask(VerificationCheck check, List<String> codes) {
            mCheck = check;
            mCodes = codes;
        }

        @Override
        protected void onPreExecute() {
            mCheck.notifyAutoVerificationStarted();
        }

        /**
         * Returns the intent to hand to the listener, where null means failure. If check passes
         * because the number is already verified, the result is null and reported as a failure. If
         * check throws, the codes are tried in order. The first accepted code returns provision's
         * intent. A rejected code stops the loop with null. Any other ProvisioningException
         * returns its own intent, which may be null. An IOException moves on to the next code.
         */
        @Override
        protected Intent doInBackground(Void... params) {
            Intent verifyIntent = null;
            try {
                // May itself send a first code request when the request count is zero. It reaches
                // the application's shared ProvisioningManager through a static field.
                mCheck.check();
            } catch (ProvisioningException e) {
                for (String code : mCodes) {
                    try {
                        return mCheck.verifyCode(
                                BaseApplication.App.ProvisioningManager, code);
                    } catch (VerificationException e1) {
                        return verifyIntent;
                    } catch (ProvisioningException e1) {
                        return e1.getIntent();
                    } catch (IOException e1) {
                        // Network failure, try the next code.
                    }
                }
                return verifyIntent;
            } catch (IOException e) {
                // Network failure, auto verification fails.
            }

            return verifyIntent;
        }

        @Override
        protected void onPostExecute(Intent verifyIntent) {
            mCheck.notifyAutoVerificationFinished(verifyIntent);
        }
    }

    /**
     * Starts automatic verification only when a VerificationCheck is registered and not yet
     * verified, and only if at least one code was found.
     */
    public static class VerificationSmsReceiver extends BroadcastReceiver {
        private static final String SMS_EXTRA_NAME = "pdus";

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                VerificationCheck check = BaseApplication.App.ProvisioningManager.
                        getCheck(VerificationCheck.class);

                if (check != null && !check.isVerified(context)) {
                    // The "pdus" extra holds the raw messages as byte arrays.
                    Object[] pdus = (Object[]) extras.get(SMS_EXTRA_NAME);
                    List<String> codes = getCodesFromPdus(check, pdus);
                    if (codes.size() != 0) {
                        new AutoVerificationTask(check, codes).execute();
                    }
                }
            }
        }

        /**
         * Each PDU is parsed on its own, so every part of a multi-part message gives at most one
         * code.
         */
        private List<String> getCodesFromPdus(VerificationCheck check, Object[] pdus) {
            List<String> codes = new ArrayList<String>();
            for (Object pdu : pdus) {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                String code = check.getVerificationCode(message);
                if (code != null) {
                    codes.add(code);
                }
            }
            return codes;
        }
    }

    public interface SmsCodeParser {
        String getVerificationCode(SmsMessage message);
    }

    /**
     * Returns the first run of exactly four digits that is bounded by non-digits or the ends of
     * the body, or null if there is none. Take "Code 12345 or 6789". The run reaches "1234", but
     * the next char is a digit, so it keeps growing to "12345" and never matches. The space resets
     * it, and "6789" at the end is returned.
     */
    public class DefaultSmsCodeParser implements SmsCodeParser
    {
        private static final int CODE_LENGTH = 4;

        private final char VALID_CHARS[] = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' };

        @Override
        public String getVerificationCode(SmsMessage message) {
            String msg = message.getMessageBody().toString();
            int length = msg.length();
            // Bodies shorter than four characters cannot contain a code and return null straight
            // away.
            if (length >= CODE_LENGTH) {
                String code = "";
                for (int i = 0; i < length; ++i) {
                    char iChar = msg.charAt(i);
                    if (isValid(iChar)) {
                        code += iChar;
                    } else {
                        code = "";
                    }

                    // The i == length - 1 test comes first, so charAt(i + 1) is never read past
                    // the end of the body.
                    if (code.length() == CODE_LENGTH && 
                            (i == length - 1 || !isValid(msg.charAt(i + 1)))) {
                        return code;
                    }
                }
            }

            return null;
        }

        /**
         * Checks only the ten ASCII digits listed above, so other Unicode digits count as
         * separators.
         */
        private boolean isValid(char ch) {
            boolean isValid = false;
            for (char valid: VALID_CHARS) {
                if (valid == ch) {
                    isValid = true;
                    break;
                }
            }
            return isValid;
        }
    }
}
