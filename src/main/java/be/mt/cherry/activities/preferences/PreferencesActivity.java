/*
 * Shows the app's settings screen from R.xml.prefs, removes entries whose feature flags are off in
 * the resources, and attaches click and change handlers. The privacy checkbox mirrors a remote
 * subscriber preference: one background task loads its value when the screen opens, and another
 * sends each change, with the box disabled while either runs. A listener registered in onCreate
 * and removed in onDestroy watches the local shared preferences and starts or stops the presence
 * service or shows a handover warning.
 */
package be.mt.cherry.activities.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.cherry.activities.SupportWizardActivity;
import be.mt.cherry.activities.base.SherlockBasePreferenceActivity;
import be.mt.cherry.settings.Settings;
import be.mt.cherry.util.CherryUtils;
import be.mt.cherry.util.LogoutUtils;
import be.mt.cherry.widgets.CherryListPreferenceDialog;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.SubscriberPreference;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.xmpp.XMPPPresenceService;

import java.io.IOException;

public class PreferencesActivity extends SherlockBasePreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * References into the inflated preference screen, filled by findPreferences; they stay null
     * until it runs, and any entry missing from the XML stays null.
     */
    private Preference signOut;
    private Preference supportwizardPreference;
    private CheckBoxPreference privacyBitPreference;
    private Preference showCallRatingPreference;
    private Preference handoverSettingsPreference;
    private CheckBoxPreference useTurnpreference;

    private PreferenceCategory otherCategory;
    
    public static String EXTRA_CHANGE_NUMBER;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findPreferences, which looks up the entries this inflates.
        addPreferencesFromResource(R.xml.prefs);

        SharedPreferences prefs = Global.getPrefs(this);
        // Registered here and unregistered in onDestroy, so the listener only fires while this
        // screen exists.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Has to come before the task is started, because execute() runs onPreExecute on this
        // thread at once and that method uses privacyBitPreference.
        findPreferences();
        // Makes sure remote checkboxes are set to the correct value
        new GetSubscriberPreferencesTask().execute();
        // The handlers attach while the load is still running; the privacy box is disabled by
        // then, so it can't send a change before the remote value arrives.
        updatePreferences();

    }

    public void findPreferences() {
        signOut = getPreferenceScreen().findPreference("integration.signout");
        supportwizardPreference = getPreferenceScreen().findPreference("supportwizard");

        privacyBitPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                "privacybit");

        showCallRatingPreference = getPreferenceScreen().findPreference(
                "integration.showcallrating");
        handoverSettingsPreference = getPreferenceScreen().findPreference(
                "integration.handoverType");

        otherCategory = (PreferenceCategory) findPreference("category.other");

        useTurnpreference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                "security.useturn");

        // The lookups and casts in this method have no null checks, so the keys they use must
        // exist in R.xml.prefs.
        if (!getResources().getBoolean(R.bool.config_feature_turn_setting)) {
            otherCategory.removePreference(useTurnpreference);
        }

        if (!getResources().getBoolean(R.bool.config_feature_incoming_voip_setting)) {
            // remove "0-click-to-call" option if we don't have an XMPP Connection
            // (e.g. cherry business)
            PreferenceCategory prefCategory = (PreferenceCategory) getPreferenceScreen()
                    .findPreference("call_settings");
            CheckBoxPreference incomingCalls = (CheckBoxPreference) getPreferenceScreen()
                    .findPreference("integration.allowIncomingVoip");
            prefCategory.removePreference(incomingCalls);
        }

        if (!getResources().getBoolean(R.bool.config_feature_incoming_voip)) {
            // remove ringtone preference if feature is disabled
            PreferenceCategory prefCategory = (PreferenceCategory) getPreferenceScreen()
                    .findPreference("call_settings");
            Preference ringtonePreference = getPreferenceScreen().findPreference("ringtone");
            prefCategory.removePreference(ringtonePreference);
        }

    }

    public void updatePreferences() {
        // Logout
        if (signOut != null) {
            signOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true marks the click as handled.
                    LogoutUtils.showLogoutDialog(PreferencesActivity.this);
                    return true;
                }
            });
        }

        // The call rating entry is removed only when the resource flag turns the feature off.
        if (showCallRatingPreference != null
                && !getResources().getBoolean(R.bool.config_feature_callrating)) {
            PreferenceCategory prefCategory = (PreferenceCategory) getPreferenceScreen()
                    .findPreference("category.other");

            prefCategory.removePreference(showCallRatingPreference);
        }

        if (supportwizardPreference != null) {
            supportwizardPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(PreferencesActivity.this, SupportWizardActivity.class));
                    return true;
                }
            });
        }

        // Remote preferences changes
        privacyBitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // Returning true lets the checkbox save the new value at once; the update task later
            // sets the box to the value it reports back.
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (preference.equals(privacyBitPreference)) {
                    new UpdateSubscriberPreferencesTask().execute((Boolean) newValue);

                }
                return true;
            }

        });

        if (handoverSettingsPreference != null) {
            handoverSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The names and values arrays are expected to line up index by index, since
                    // both are passed to the dialog together.
                    final String[] names = getResources().getStringArray(R.array.handovertypes_names);
                    final String[] values = getResources().getStringArray(R.array.handovertypes);
                    // The dialog gets the preference key and the default from Settings, and is
                    // expected to store the chosen value under that key.
                    CherryListPreferenceDialog dialog = new CherryListPreferenceDialog(
                            PreferencesActivity.this, handoverSettingsPreference.getKey(), Settings
                                    .get(PreferencesActivity.this).getDefaultHandoverValue(), names,
                            values);
                    dialog.setTitle(handoverSettingsPreference.getTitle());
                    dialog.show();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no callback reaches an activity that is being
        // torn down.
        Global.getPrefs(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // startsWith matches the exact key and also any longer key that begins with it.
        if (key.startsWith("integration.allowIncomingVoip")) {
            // A missing value counts as true, so the presence service is started unless incoming
            // VoIP was turned off explicitly.
            boolean allowIncomingVoip = prefs.getBoolean("integration.allowIncomingVoip", true);
            if (allowIncomingVoip)
                XMPPPresenceService.startService(getApplicationContext());
            else
                XMPPPresenceService.stopService(getApplicationContext());
        }

        if (key.startsWith("integration.handoverType")) {
            // The warning shows only when the popup feature flag is on and Settings doesn't report
            // handover as disabled.
            if (getResources().getBoolean(R.bool.config_feature_handoverpopup)
                    && !Settings.get(this).isHandoverDisabled()) {
                CherryUtils.showHandoverWarningPopup(this);
            }

        }

    }

    /**
     * Async task to set the subscriber preferences remotely (used for the privacy bit)
     */
    private class UpdateSubscriberPreferencesTask extends AsyncTask<Boolean, Void, Boolean>
    {

        @Override
        protected void onPreExecute() {
            // Disabling the box blocks another toggle while the request is in flight, and the
            // suffix on the title shows that it is sending.
            privacyBitPreference.setEnabled(false);
            privacyBitPreference.setTitle(getString(R.string.cf_hide_number)
                    + getString(R.string.cf_hide_number_sending));

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean privacyBit = false;

            // Converts the boxed argument to a plain boolean, the value sent to the server.
            if (params[0])
                privacyBit = true;

            try {
                BaseApplication.App.ServicePreferenceManager.updateSubscriberPreferences(privacyBit);

            } catch (IOException e) {
                DebugLog.e("Error when trying to update subscriberpreferences", e);
                // On failure this returns the opposite of the requested value, so onPostExecute
                // puts the box back. For example, checking it makes newValue true, a failed
                // request returns false, and the box ends up unchecked again.
                return !privacyBit;
            }

            return privacyBit;
        }

        @Override
        protected void onPostExecute(Boolean privacyBit) {
            // Sets the box to the outcome and restores the plain title that onPreExecute changed.
            privacyBitPreference.setChecked(privacyBit);
            privacyBitPreference.setEnabled(true);
            privacyBitPreference.setTitle(getString(R.string.cf_hide_number));

        }
    }

    /**
     * Async task to get the subscriber preferences remotely (used for the privacy bit)
     */
    private class GetSubscriberPreferencesTask extends AsyncTask<Void, Void, Boolean>
    {

        @Override
        protected void onPreExecute() {
            // Disabled until the remote value arrives, so a toggle can't race the load.
            privacyBitPreference.setEnabled(false);
            privacyBitPreference.setTitle(getString(R.string.cf_hide_number)
                    + getString(R.string.cf_hide_number_loading));

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SubscriberPreference sp = null;

            try {
                sp = BaseApplication.App.ServicePreferenceManager.getSubscriberPreferences();
            } catch (IOException e) {
                DebugLog.e("error receiving the subscriberpreferences", e);
            }

            // null means no value was received, either because of an IOException or because the
            // manager returned null.
            return sp == null ? null : Boolean.valueOf(sp.privacybit);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Only a received value re-enables the box. After a failure it stays disabled and
            // keeps the loading title for as long as the screen is open.
            if (result != null) {
                privacyBitPreference.setChecked(result);
                privacyBitPreference.setEnabled(true);
                privacyBitPreference.setTitle(getString(R.string.cf_hide_number));

            }

        }
    }
}
