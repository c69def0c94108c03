/*
 * Blocks provisioning while the server has terms newer than the last ones accepted, and records
 * acceptance. check asks for the current terms for the app flavour and locale, sending the
 * timestamp of the last accepted terms. If terms text comes back, it stores that text in private
 * preferences and throws ProvisioningException with an intent for the configured terms activity.
 * accept sends acceptance for the fetched terms' timestamp, saves that timestamp so the next check
 * sends it, and reruns provisioning. The fetched terms live only in an instance field between
 * check and accept. reset clears the stored timestamp and terms text.
 */
package be.mt.corelib.provisioning.check;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.TermsAndCondition;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;

import java.io.IOException;

public class TermsAndConditionsCheck extends ProvisioningCheck {
    protected Context mContext;

    protected Class<? extends Activity> mTermsAndConditionsActivityClass;

    private RemoteApiProvider mRemote;

    private AppInfo mAppInfo;

    private AuthManager mAuthManager;

    /**
     * Shared between check and accept, and cleared after a successful accept. An up-to-date
     * response leaves it unchanged, so terms fetched earlier and not yet accepted still trigger
     * the activity at the next check.
     */
    private TermsAndCondition termsAndCondition;

    private static final String PREFERENCE_ACCEPTED_TERMS = "PREFERENCE_ACCEPTED_TERMS";

    public static final String PREFERENCE_TIMESTAMP = "PREFERENCE_TIMESTAMP";

    public static final String PREFERENCE_TERMS = "PREFERENCE_TERMS";

    public static final String PREFERENCES_NAME = "TermsAndConditionsCheck.PREFERENCES";

    public static final String DATA_ACCEPT_FLAG = "TermsAndConditionsCheck.DATA_ACCEPT_FLAG";

    public TermsAndConditionsCheck(Context context,
                                   Class<? extends Activity> termsAndConditionsActivityClass,
                                   RemoteApiProvider remote, AppInfo appInfo,
                                   AuthManager authManager) {
        mContext = context;
        mTermsAndConditionsActivityClass = termsAndConditionsActivityClass;
        mRemote = remote;
        mAppInfo = appInfo;
        mAuthManager = authManager;
    }

    @Override
    public void check() throws ProvisioningException, IOException {
        try {
            // Sends "0" when nothing has been accepted yet.
            termsAndCondition = mRemote.getTermsAndConditionApi().getCurrentTerms(
                                    mAppInfo.flavour, mAppInfo.locale, getLastCachedTimestamp());
        } catch (TermsAndConditionUpToDateException e) {
            e.printStackTrace();
        }
        if ((termsAndCondition != null) && (termsAndCondition.terms != null)) {
            // commit writes synchronously, so the text is in preferences under PREFERENCE_TERMS
            // before the activity intent is thrown.
            mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().
                    putString(PREFERENCE_TERMS, termsAndCondition.terms).commit();
            throw new ProvisioningException(new Intent(mContext, mTermsAndConditionsActivityClass));
        }
    }

    /**
     * An AuthException while fetching the token is only logged. With no token or no fetched terms,
     * nothing is sent and the stored timestamp stays as it was. provision is still called in every
     * case, and its intent is returned.
     */
    public Intent accept(ProvisioningManager provisioningManager)
            throws ProvisioningException, IOException
    {
            OspreyToken token = null;
            try {
                token = mAuthManager.getAuthToken(OspreyToken.class);
            } catch (AuthException e) {
                e.printStackTrace();
            }
            boolean accepted = false;
            if (token != null && termsAndCondition != null)
                accepted = mRemote.getTermsAndConditionApi().acceptTerms(token.getUsername(),
                                                                         token.getPasswordHash(),
                                                                         termsAndCondition.timestamp);
            if (accepted && termsAndCondition != null) {
                // Stored as a string because getLastCachedTimestamp reads it back as a string. The
                // field is then cleared, so another accept without a fresh check sends nothing.
                mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().
                        putString(PREFERENCE_TIMESTAMP, String.valueOf(termsAndCondition.timestamp)).
                        commit();
                termsAndCondition = null;
            }
            return provisioningManager.provision();
    }

    @Override
    public void reset() {
        // Removes the timestamp and the terms text in two separate commits. After this, the next
        // check sends "0" and is shown the current terms again.
        mContext.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).
                edit().
                remove(PREFERENCE_TIMESTAMP).
                commit();
        mContext.
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).
                edit().
                remove(PREFERENCE_TERMS).
                commit();
    }

    /**
     * Returns "0" until some terms have been accepted, or after reset.
     */
    private String getLastCachedTimestamp() {
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).
                getString(PREFERENCE_TIMESTAMP, "0");
    }
}
