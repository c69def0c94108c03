/*
 * Extends the account-based auth manager with a login by fixed phone number. A phone number passed
 * in the credentials is held until the next token request. That request trades the phone and the
 * device id with the API for a username and password, stores them, and then lets the base class
 * issue the token. Clearing credentials also drops any pending phone number.
 */
package com.jalvador.smartcall.auth;

import android.content.Context;
import android.os.Bundle;

import be.mt.cherry.devices.DeviceUtil;
import be.mt.corelib.auth.AccountAuthManager;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.token.AuthToken;
import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import com.jalvador.smartcall.provisioning.activity.WelcomeActivity;
import com.jalvador.smartcall.remote.VirginApiProvider;
import com.jalvador.smartcall.remote.api.VirginApi;

import java.io.IOException;

public class VirginAuthManager extends AccountAuthManager {

    public static final String CREDENTIAL_FIXED_PHONE = "VirginAuthManager.CREDENTIAL_FIXED_PHONE";
    private VirginApiProvider mRemote;
    private Context mContext;
    private String mCredentialPhone;

    public VirginAuthManager(Context context, VirginApiProvider remote, String accountTypeString, String authTokenTypeString) {
        super(context, WelcomeActivity.class, accountTypeString, authTokenTypeString);
        mContext = context;
        mRemote = remote;
    }

    @Override
    public <T extends AuthToken> T getAuthToken(Class<T> tokenType) throws AuthException, IOException {
        // The field is emptied before login, so if login throws, the next call goes straight to
        // the base token lookup instead of retrying the same phone.
        if (mCredentialPhone != null) {
            String phone = mCredentialPhone;
            mCredentialPhone = null;
            UsernamePasswordCombo combo = login(phone);
            updateCredentials(combo.username, combo.password);
        }
        return super.getAuthToken(tokenType);
    }

    /**
     * Stores the given username and password as the account credentials.
     */
    protected void updateCredentials(String username, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("SupportAuthManager.CREDENTIAL_USERNAME", username);
        bundle.putString("SupportAuthManager.CREDENTIAL_PASSWORD", password);
        // This calls the base updateCredentials directly, so the fixed-phone check in the override
        // below does not run for these values.
        super.updateCredentials(bundle);
    }

    private UsernamePasswordCombo login(String fixedPhone) throws AuthException, IOException {
        UsernamePasswordCombo combo;
        try {
            String deviceUid = DeviceUtil.getUniqueDeviceId(mContext);
            VirginApi virginApi = mRemote.getVirginApi();
            combo = virginApi.requestCredentials(fixedPhone, deviceUid);
        } catch (WrongFixedCliException ex) {
            // A rejected fixed number becomes an AuthException that carries the intent from
            // getIntent().
            throw new AuthException(getIntent());
        }
        return combo;
    }

    @Override
    public void clearCredentials() {
        mCredentialPhone = null;
        super.clearCredentials();
    }

    @Override
    public void updateCredentials(Bundle extras) {
        // Base credentials are saved first; the phone is kept only when the key is present, for
        // use by the next getAuthToken.
        super.updateCredentials(extras);
        if (extras.containsKey(VirginAuthManager.CREDENTIAL_FIXED_PHONE)) {
            mCredentialPhone = extras.getString(VirginAuthManager.CREDENTIAL_FIXED_PHONE);
        }
    }
}
