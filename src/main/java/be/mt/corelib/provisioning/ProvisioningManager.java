/*
 * Keeps a device's provisioning state and drives it through an AuthManager, a list of
 * ProvisioningCheck objects and registered Provisionable callbacks. provision() runs the full
 * onProvisioning pass only while a persisted flag is false, otherwise just an auth check, and
 * then, if nothing threw, notifies provisionables and runs every check. updateCredentials() and
 * reset() clear that flag, so the next provision() does the full pass again. Checks and
 * provisionables run in the order they were added. checkStatus() separately fetches the device
 * status off the main thread and shows a logout or notice dialog for inactive or pending states.
 */
package be.mt.corelib.provisioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import be.mt.cherry.R;
import be.mt.cherry.util.CherryUtils;
import be.mt.cherry.util.LogoutUtils;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.manager.StatusManager;
import be.mt.corelib.model.Status;
import be.mt.corelib.provisioning.check.ProvisioningCheck;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;
import be.mt.corelib.service.KeepAliveService;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogFragmentUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProvisioningManager
{
    /**
     * Run in insertion order by provision(), all reset by updateCredentials(), and searched in
     * that order by getCheck().
     */
    private final List<ProvisioningCheck> mChecks;
    private final ArrayList<Provisionable> mProvisionables = new ArrayList<>();
    private final AuthManager mAuthManager;
    private final Context mContext;
    /**
     * Activity targeted by the Intent that provision() and updateCredentials() return.
     */
    private final Class<? extends Activity> mCredentialsUpdatedActivity;
    /**
     * When true, provision() starts KeepAliveService and reset() stops it.
     */
    private final boolean mAlwaysRunning;

    private static final String PREFERENCES_NAME = "Manager.PREFERENCES";
    private static final String PREFERENCE_PROVISIONED =
        "ProvisioningManager.PREFERENCE_PROVISIONED";

    public ProvisioningManager(AuthManager authManager, Context context,
        Class<? extends Activity> credentialsUpdatedActivity)
    {
        this(authManager, context, credentialsUpdatedActivity, false);
    }

    public ProvisioningManager(AuthManager authManager, Context context,
        Class<? extends Activity> credentialsUpdatedActivity, boolean alwaysRunning)
    {
        mAuthManager = authManager;
        mContext = context;
        mCredentialsUpdatedActivity = credentialsUpdatedActivity;
        mChecks = new ArrayList<>();
        mAlwaysRunning = alwaysRunning;
    }

    public void addCheck(ProvisioningCheck check)
    {
        mChecks.add(check);
    }

    /**
     * Returns the first added check that is an instance of type, so a subclass registered earlier
     * wins over an exact match added later; with no match it throws rather than returning null.
     */
    public <T extends ProvisioningCheck> T getCheck(Class<T> type)
    {
        for (ProvisioningCheck check : mChecks) {
            if (type.isInstance(check)) {
                return type.cast(check);
            }
        }
        throw new RuntimeException("The ProvisioningManager doesn't contain any check " +
            "of type: " + type.toString());
    }

    public void addProvisionable(Provisionable provisionable)
    {
        mProvisionables.add(provisionable);
    }

    /**
     * Resets every check before the new credentials are stored, then clears the flag so the
     * following provision() takes the full onProvisioning path instead of only the auth check.
     * Exceptions from provision() propagate with the flag still false.
     */
    public Intent updateCredentials(Bundle extras)
        throws ProvisioningException, IOException
    {
        for (ProvisioningCheck check : mChecks) {
            check.reset();
        }
        mAuthManager.updateCredentials(extras);
        setProvisioned(false);
        provision();
        return new Intent(mContext, mCredentialsUpdatedActivity);
    }

    /**
     * Credentials and the flag are cleared before any onReset callback runs; the returned Intent
     * comes from the AuthManager.
     */
    public Intent reset()
    {
        mAuthManager.clearCredentials();
        setProvisioned(false);
        for (Provisionable p : mProvisionables) {
            p.onReset(this);
        }
        if (mAlwaysRunning) {
            mContext.stopService(new Intent(mContext, KeepAliveService.class));
        }
        return mAuthManager.getIntent();
    }

    /**
     * Only verifies the stored credentials, turning an AuthException into a ProvisioningException
     * that carries the exception's Intent for the caller.
     */
    public void quickCheck()
        throws ProvisioningException
    {
        try {
            mAuthManager.check();
        }
        catch (AuthException e) {
            throw new ProvisioningException(e.getIntent(), e);
        }
    }

    public Intent provision()
        throws ProvisioningException, IOException
    {
        // The flag is set only after doProvisioning() returns, so an exception leaves it false and
        // the next call retries the full pass. Example: first launch reads false, runs
        // onProvisioning on each provisionable, stores true; later launches take the else branch.
        if (!getProvisioned()) {
            doProvisioning();
            setProvisioned(true);
        }
        else {
            doBasicCheck();
        }
        // Reached on both paths, so onProvisioned and every check run on each provision() call
        // whose auth check passed.
        for (Provisionable provisionable : mProvisionables) {
            provisionable.onProvisioned(this);
        }
        for (ProvisioningCheck check : mChecks) {
            check.check();
        }

        CherryUtils.setNumberVerified(mContext, true);

        if (mAlwaysRunning) {
            mContext.startService(new Intent(mContext, KeepAliveService.class));
        }

        return new Intent(mContext, mCredentialsUpdatedActivity);
    }

    private void doBasicCheck()
        throws ProvisioningException
    {
        try {
            mAuthManager.check();
        }
        catch (AuthException e) {
            throw new ProvisioningException(e.getIntent(), e);
        }
    }

    /**
     * Runs the auth check once, then onProvisioning on each provisionable in order; an
     * AuthException from the check becomes a ProvisioningException, while a ProvisioningException
     * or IOException from a callback propagates and skips the remaining callbacks.
     */
    private void doProvisioning()
        throws ProvisioningException, IOException
    {
        try {
            mAuthManager.check();
            for (Provisionable provisionable : mProvisionables) {
                try {
                    provisionable.onProvisioning(this);
                } catch (TermsAndConditionUpToDateException e) {
                    // Current terms are no failure: the provisionables after this one still run.
                    e.printStackTrace();
                }
            }
        }
        catch (AuthException e) {
            throw new ProvisioningException(e.getIntent(), e);
        }
    }

    private boolean getProvisioned()
    {
        // A missing preference reads as false, so a fresh install or cleared app data counts as
        // unprovisioned.
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFERENCE_PROVISIONED, false);
    }

    private void setProvisioned(boolean value)
    {
        SharedPreferences.Editor prefsEditor =
            mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean(PREFERENCE_PROVISIONED, value);
        // commit() writes synchronously, so a later getProvisioned() in the same flow sees the new
        // value.
        prefsEditor.commit();
    }

    /**
     * Returns at once; the status is fetched on a background thread and any dialog is shown from
     * onPostExecute on the main thread.
     */
    public void checkStatus(Activity activity) {
        new StatusAsyncTask(activity).execute();
    }

    private class StatusAsyncTask extends AsyncTask<Void, Void, Status> {

        private Activity activity;
        public static final String FRAGMENT_PENDING_DIALOG = "fragmentPendingDialog";

        public StatusAsyncTask(Activity activity){
            this.activity = activity;
        }

        @Override
        protected be.mt.corelib.model.Status doInBackground(Void... params) {
            be.mt.corelib.model.Status status = null;
            try {
                // An IOException yields null, which onPostExecute treats as no status and does
                // nothing.
                status = BaseApplication.App.StatusManager.getDeviceStatus();
            }
            catch (IOException e) {
                DebugLog.e("Error while retrieving status", e);
            }
            return status;
        }

        @Override
        protected void onPostExecute(be.mt.corelib.model.Status result) {
            if (result != null) {
                be.mt.corelib.model.Status.State state = result.getState();
                String code = result.getCode();
                // INACTIVE codes each map to one dialog: DELETED, DEVICE_DISABLED and
                // DEVICE_DELETED log out with a message key, SUSPENDED only shows the suspended
                // dialog; other codes are ignored.
                if (state == be.mt.corelib.model.Status.State.INACTIVE) {
                    if (code.equals(StatusManager.INACTIVE_CODE.DELETED.toString())) {
                        LogoutUtils.logoutWithDialog(activity, "end_user_archived_or_deleted");
                    }
                    else if (code.equals(StatusManager.INACTIVE_CODE.SUSPENDED.toString())) {
                        LogoutUtils.showSuspendedDialog(activity, false);

                    } else if (code.equals(StatusManager.INACTIVE_CODE.DEVICE_DISABLED.toString())){
                        LogoutUtils.logoutWithDialog(activity, "subscriber_user_disabled");
                    } else if (code.equals(StatusManager.INACTIVE_CODE.DEVICE_DELETED.toString())) {
                        LogoutUtils.logoutWithDialog(activity, "subscriber_user_deleted");
                    }
                }
                else if (state == be.mt.corelib.model.Status.State.PENDING) {
                    // For PENDING only DEVICE_PENDING produces a notice, built from the
                    // application context and shown through the support fragment manager when the
                    // activity has one.
                    if (code.equals(StatusManager.INACTIVE_CODE.DEVICE_PENDING.toString())) {
                        CherryDialogFragment pendingDialog = DialogFragmentUtil.createCherryOkDialog(activity.getApplicationContext(),
                                activity.getApplicationContext().getString(R.string.dialog_subscriber_status_deleted_or_disabled_title),
                                activity.getApplicationContext().getString(R.string.sip_status_517));
                        // Settings (a PreferenceActivity) has no fragment manager: it gets a platform dialog.
                        if (activity instanceof FragmentActivity) {
                            pendingDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), FRAGMENT_PENDING_DIALOG);
                        } else {
                            new AlertDialog.Builder(activity).setTitle(R.string.dialog_subscriber_status_deleted_or_disabled_title)
                                    .setMessage(R.string.sip_status_517).setPositiveButton(android.R.string.ok, null).show();
                        }
                    }
                }
            }
        }
    }

}
