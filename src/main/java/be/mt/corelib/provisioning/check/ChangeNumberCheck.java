/*
 * Adds a new telephone identity to the signed-in account, then either switches the calling
 * identity to it or hands back an intent for a code-entry screen. changeNumber registers the
 * number through the identity API. If the server reports the number as already verified, it
 * changes the calling identity at once. Otherwise it throws ChangeNumberException carrying an
 * intent for ChangeNumberVerificationActivity. requestSmsCode asks for a code to be sent to the
 * number, and verifyIdentity submits that code. Every remote call authenticates with the username
 * and password hash of the OspreyToken from AuthManager. check and reset are empty, so as a
 * provisioning check this class never throws.
 */
package be.mt.corelib.provisioning.check;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.devices.Device;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.Identity;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.activity.ChangeNumberVerificationActivity;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.IdentityApi;
import be.mt.corelib.remote.api.VerificationApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

public class ChangeNumberCheck extends ProvisioningCheck {
    private final Context mContext;
    private final AuthManager mAuthManager;
    private final RemoteApiProvider mRemote;
    private final AppInfo mAppInfo;

    protected static final String PREFERENCES_NAME = "ChangeNumberCheck.PREFERENCES";

    /**
     * Identity type sent with every remote call in this class, so all numbers here are handled as
     * telephone identities.
     */
    private static final String IDENTITY_TYPE_TEL = "TEL";

    public ChangeNumberCheck(Context context, AuthManager authManager, RemoteApiProvider remote,
                             AppInfo appInfo) {
        mContext = context;
        mAuthManager = authManager;
        mRemote = remote;
        mAppInfo = appInfo;
    }

    @Override
    public void check() throws ProvisioningException, IOException {
    }

    @Override
    public void reset() {
    }

    /**
     * The exception is the normal way to report the outcome here. A non-null getIntent means the
     * number still needs a code and the verification screen should be shown. A null intent means
     * failure. The method returns normally only when the number was already verified and the
     * calling identity was changed. IOException propagates unchanged.
     */
    public void changeNumber(String identityNumber, ProvisioningManager provisioningManager)
            throws ChangeNumberException, IOException
    {
        try {
            addIdentity(identityNumber);
            // Reached both when the add succeeds and when the number already existed, because
            // addIdentity swallows IdentityExistsException; in both cases a code is still needed.
            throw new ChangeNumberException(getVerificationIntent(identityNumber));
        } catch (CredentialsException e) {
            // The rejected token is invalidated in AuthManager before failure is reported with no
            // intent.
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new ChangeNumberException();
        } catch (IdentityAreadyVerifiedException e) {
            // No code is needed, so the calling identity is changed directly. That call can itself
            // throw ChangeNumberException.
            doChangeIdentity(identityNumber);
        } catch(WrongFixedCliException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (AuthException e) {
            throw new ChangeNumberException();
        }
    }

    /**
     * Submits the code for the number. Wrong code and too many attempts become
     * VerificationException with a null intent and a reason, so the caller can tell them apart
     * from every other failure, which becomes an intent-less ChangeNumberException. An already
     * verified number returns normally, the same as success.
     */
    public void verifyIdentity(String identityNumber, String verificationCode)
            throws ChangeNumberException, VerificationCheck.VerificationException,
            IOException
    {
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);

            VerificationApi vApi = mRemote.getVerificationApi();
            vApi.verifyIdentityWithCode(token.getUsername(), token.getPasswordHash(),
                    IDENTITY_TYPE_TEL, identityNumber, verificationCode);
        } catch (CredentialsException e) {
            e.printStackTrace();
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new ChangeNumberException();
        } catch (WrongCodeException e) {
            throw new VerificationCheck.VerificationException(null,
                    VerificationCheck.VerificationException.Reason.WRONG_CODE);
        } catch (IdentityNotFoundException e) {
            throw new ChangeNumberException();
        } catch (IdentityAreadyVerifiedException e) {
            // Number is already verified, nothing left to do.
        } catch (IdentityVerificationExpiredException e) {
            throw new ChangeNumberException();
        } catch (MaxAttemptsException e) {
            throw new VerificationCheck.VerificationException(null,
                    VerificationCheck.VerificationException.Reason.MAX_ATTEMPTS);
        } catch(WrongFixedCliException e) {
            throw new ChangeNumberException();
        } catch (AuthException e) {
            throw new ChangeNumberException();
        }
    }

    /**
     * Every server-side failure becomes a ChangeNumberException with no intent, and only
     * IOException passes through. Unlike in verifyIdentity, an already verified number counts as a
     * failure here.
     */
    public void requestSmsCode(String identityNumber) throws ChangeNumberException,
            IOException
    {
        try {
            requestCodeForIdentity(identityNumber);
        } catch (CredentialsException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (IdentityAreadyVerifiedException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (IdentityNotFoundException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (IdentityExistsException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch(WrongFixedCliException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (AuthException e) {
            throw new ChangeNumberException();
        }
    }

    /**
     * IdentityExistsException is swallowed, so adding a number that is already on the account
     * counts as success. Every other failure propagates to changeNumber, which maps it.
     */
    private void addIdentity(String identityNumber) throws CredentialsException,
            IdentityAreadyVerifiedException, WrongFixedCliException,
            IOException, AuthException
    {
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);

            IdentityApi iApi = mRemote.getIdentityApi();
            iApi.addIdentity(token.getUsername(), token.getPasswordHash(),
                    IDENTITY_TYPE_TEL, identityNumber, true,
                    mAppInfo.flavour, "SMS");
        } catch (IdentityExistsException e) {
            // Ignore, number was already added.
        }
    }

    /**
     * The number, type TEL, a flag that is true when the device has no telephony stack, and the
     * app flavour go to the server. The flag is computed afresh on each call.
     */
    private void requestCodeForIdentity(String identityNumber)
            throws CredentialsException, IdentityAreadyVerifiedException,
            IdentityNotFoundException, IdentityExistsException,
            WrongFixedCliException, IOException, AuthException
    {
        OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
        boolean noTelephonyStack = !Device.hasTelephonyStack(mContext);
        String appFlavour = mAppInfo.flavour;

        VerificationApi vApi = mRemote.getVerificationApi();
        vApi.requestVerificationSmsForIdentity(token.getUsername(),
                token.getPasswordHash(), IDENTITY_TYPE_TEL, identityNumber, noTelephonyStack,
                appFlavour);
    }

    /**
     * Sets the number as the account's calling identity. A credentials failure also invalidates
     * the token. Credentials, parameter and auth failures all become ChangeNumberException with no
     * intent, while IOException propagates.
     */
    private void doChangeIdentity(String identityNumber) throws ChangeNumberException,
            IOException
    {
        try {
            OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);

            IdentityApi iApi = mRemote.getIdentityApi();
            Identity identity = new Identity(IDENTITY_TYPE_TEL, identityNumber);
            iApi.changeMyCallingIdentity(token.getUsername(), token.getPasswordHash(), identity);
        } catch (CredentialsException e) {
            e.printStackTrace();
            mAuthManager.invalidateAuthToken(OspreyToken.class);
            throw new ChangeNumberException();
        } catch (InvalidParametersException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        } catch (AuthException e) {
            e.printStackTrace();
            throw new ChangeNumberException();
        }
    }

    private Intent getVerificationIntent(String identityNumber) {
        // The number travels as a string extra under the literal key below.
        Intent intent = new Intent(mContext, ChangeNumberVerificationActivity.class);
        intent.putExtra("ChangeNumberVerificationActivity.EXTRA_IDENTITY_NUMBER", identityNumber);
        return intent;
    }

    /**
     * A non-static inner class, so each instance holds a reference to the enclosing
     * ChangeNumberCheck. mIntent may be null, which marks a plain failure rather than a request to
     * show the verification screen.
     */
    public class ChangeNumberException extends Exception {
        private static final long serialVersionUID = 1L;

        private final Intent mIntent;

        public ChangeNumberException() {
            this(null);
        }

        public ChangeNumberException(Intent intent) {
            mIntent = intent;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
