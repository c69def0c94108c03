/*
 * Shows the account settings screen, built from an XML preference resource. Each category holds
 * both a "loading" placeholder and the real preference, and updatePreferences removes one of them
 * depending on whether a value is already stored. On creation two background tasks start. The
 * plans task fills the plan and mobile-included entries. The subscriber-preferences task sets the
 * caller-ID switch and then chains an identity task that shows the caller number. Each task's
 * onPostExecute swaps the placeholder for the real preference, or retitles the placeholder with a
 * failure message. Toggling the caller-ID switch sends the change in another task. Clicking the
 * plan opens PreferencesChildActivity once a plan has loaded.
 */
package com.jalvador.smartcall.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import be.mt.cherry.activities.base.SherlockBasePreferenceActivity;
import be.mt.cherry.widgets.CherryDialog;
import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.dao.provider.IdentityProvider;
import be.mt.corelib.model.Identity;
import be.mt.corelib.model.SubscriberPreference;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.NumberFormater;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.application.BaseApplication;
import com.jalvador.smartcall.model.Plan;
import com.jalvador.smartcall.preference.ArrowPreference;
import com.jalvador.smartcall.preference.MobileIncludedPreference;
import com.jalvador.smartcall.preference.NumberPreference;

import java.io.IOException;
import java.util.List;

import org.jraf.android.backport.switchwidget.SwitchPreference;

public class PreferencesActivity extends SherlockBasePreferenceActivity implements Preference.OnPreferenceClickListener {

	private CherryDialog logoutDialog;

	private PreferenceCategory planCategory;
	private Preference planLoading;
	private ArrowPreference planPref;

	private PreferenceCategory mobileInc;
	private Preference mobileIncLoading;
	private MobileIncludedPreference mobileIncPref;

	private PreferenceCategory callerId;
	private Preference callerIdLoading;
	private NumberPreference callerIdPref;
	private SwitchPreference callerIdSwitchPref;

	private Preference signOut;

	/**
	 * Set to the first plan returned by GetPlansTask; stays null until then, so plan clicks do
	 * nothing before loading succeeds.
	 */
	private Plan mPlan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs);
		setContentView(R.layout.preferences);
		// findPreferences must run first because updatePreferences uses the fields it sets. The
		// tasks start afterwards, so their callbacks find the categories already trimmed.
		findPreferences();
		updatePreferences();

		new GetPlansTask().execute();
		new GetSubscriberPreferencesTask().execute();

		BaseApplication.getProvisioningManager().checkStatus(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (logoutDialog != null)
			logoutDialog.dismiss();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Returns false while no plan has loaded, leaving the click to default handling.
		if (preference.getKey().equals("virgin.talkPlan")) {
			if (mPlan != null) {
				Intent childIntent = new Intent(getApplicationContext(), PreferencesChildActivity.class);
				childIntent.putExtra(PreferencesChildActivity.INTENT_PLAN, mPlan);
				startActivity(childIntent);
				return true;
			}
		}

		return false;
	}

	/**
	 * Find all preferences
	 */
	public void findPreferences() {

		planCategory = (PreferenceCategory) getPreferenceScreen().findPreference("virgin.catPlan");
		planLoading = getPreferenceScreen().findPreference("virgin.planLoading");
		planPref = (ArrowPreference) getPreferenceScreen().findPreference("virgin.talkPlan");

		mobileInc = (PreferenceCategory) getPreferenceScreen().findPreference("virgin.catMobile");
		mobileIncLoading = getPreferenceScreen().findPreference("virgin.mobileIncLoading");
		mobileIncPref = (MobileIncludedPreference) getPreferenceScreen().findPreference("virgin.mobileIncluded");

		callerId = (PreferenceCategory) getPreferenceScreen().findPreference("virgin.catCallerId");
		callerIdLoading = getPreferenceScreen().findPreference("virgin.callerIdLoading");
		callerIdPref = (NumberPreference) getPreferenceScreen().findPreference("virgin.callerId");
		callerIdSwitchPref = (SwitchPreference) getPreferenceScreen().findPreference("virgin.showCallerId");

		signOut = getPreferenceScreen().findPreference("virgin.signOut");

	}

	public void updatePreferences() {

		// With no stored plan value the real plan and mobile entries are removed and the
		// placeholders stay until GetPlansTask adds them back. Otherwise the placeholders are
		// removed and the stored value becomes the title.
		if (planPref.getValue() == null) {
			planCategory.removePreference(planPref);
			mobileInc.removePreference(mobileIncPref);
		} else {
			planCategory.removePreference(planLoading);
			updatePlanPreference(planPref.getValue());
			mobileInc.removePreference(mobileIncLoading);
		}

		planPref.setOnPreferenceClickListener(this);

		// Same pattern for caller ID. The number and switch come back in UpdateIdentitiesTask once
		// the number is known.
		if (callerIdPref.getNumber() == null) {
			callerId.removePreference(callerIdPref);
			callerId.removePreference(callerIdSwitchPref);
		} else {
			callerId.removePreference(callerIdLoading);
		}

		callerIdSwitchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true lets the switch show the new value at once; the task then
				// disables it and sets its final state from the request outcome.
				new UpdateSubscriberPreferencesTask().execute((Boolean) newValue);
				return true;
			}
		});

		if (signOut != null)
			this.getPreferenceScreen().removePreference(signOut);

	}

	/**
	 * A null value leaves the stored value unchanged but still clears the title.
	 */
	public void updatePlanPreference(String value) {
		if (value != null)
			planPref.setValue(value);
		planPref.setTitle(value);
	}

	/**
	 * Refreshes the identity provider and returns its current identity, or null on IOException.
	 * Success shows the formatted number and re-adds the number and switch entries.
	 */
	private class UpdateIdentitiesTask extends AsyncTask<Void, Void, Identity> {
		@Override
		protected Identity doInBackground(Void... params) {
			try {
				IdentityProvider idProvider = be.mt.corelib.application.BaseApplication.App.Data.getProvider(IdentityProvider.class);
				idProvider.refresh();
				return idProvider.getData().getCurrentIdentity();
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Identity identity) {
			if (identity != null && identity.value != null) {
				callerIdPref.setNumber(NumberFormater.formatForDisplay(identity.value, PreferencesActivity.this));
				callerId.removePreference(callerIdLoading);
				callerId.addPreference(callerIdPref);
				callerId.addPreference(callerIdSwitchPref);
			} else {
				callerIdLoading.setTitle(R.string.pref_failed_title);
			}
		}
	}

	/**
	 * The switch stays disabled while the request runs and is re-enabled even when it fails.
	 * Failures are logged, and the switch goes back to the state the server kept.
	 */
	private class UpdateSubscriberPreferencesTask extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			callerIdSwitchPref.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Boolean... status) {
			// The switch means "show caller ID" while the server stores a privacy bit, so the
			// inverse is sent. For example, turning the switch on sends false.
			boolean on = status[0].booleanValue();
			try {
				be.mt.corelib.application.BaseApplication.App.ServicePreferenceManager.updateSubscriberPreferences(!on);
			} catch (IOException e) {
				DebugLog.e("Error when trying to update subscriberpreferences", e);
				// Returning the opposite of the requested state makes onPostExecute flip the
				// switch back.
				return !on;
			}
			return on;
		}

		@Override
		protected void onPostExecute(Boolean on) {
			callerIdSwitchPref.setChecked(on);
			callerIdSwitchPref.setEnabled(true);
		}
	}

	private class GetSubscriberPreferencesTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			SubscriberPreference subsPref = null;
			try {
				subsPref = be.mt.corelib.application.BaseApplication.App.ServicePreferenceManager.getSubscriberPreferences();
			} catch (IOException e) {
				DebugLog.e("error receiving the subscriberpreferences", e);
			}
			// Null marks failure, whether from an IOException or from no preferences object being
			// returned.
			return (subsPref == null) ? null : subsPref.privacybit;
		}

		@Override
		protected void onPostExecute(Boolean privacy) {
			if (privacy == null) {
				callerIdLoading.setTitle(R.string.pref_failed_title);
			} else {
				// The switch is the inverse of the privacy bit, matching the inversion in
				// UpdateSubscriberPreferencesTask. The caller number is fetched only after this
				// read succeeds.
				callerIdSwitchPref.setChecked(!privacy);
				new UpdateIdentitiesTask().execute();
			}
		}
	}

	/**
	 * AsyncTask used to retrieve the list of plans.
	 */
	private class GetPlansTask extends AsyncTask<Void, Void, List<Plan>> {

		@Override
		protected List<Plan> doInBackground(Void... params) {
			try {
				DataListProvider<Plan> planProvider = be.mt.corelib.application.BaseApplication.App.Data.getListProviderForData(Plan.class);
				planProvider.refresh();
				return planProvider.getData();
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Plan> plans) {
			super.onPostExecute(plans);
			boolean hasMobileIncluded = false;
			// The first plan becomes mPlan. Mobile-included is true if any plan has extra options
			// with the mobile flag set.
			if (plans != null && !plans.isEmpty()) {
				mPlan = plans.get(0);
				for (Plan plan : plans) {
					if (plan.extra_options != null && plan.extra_options.mobile) {
						hasMobileIncluded = true;
						break;
					}
				}
			}
			// A null or empty list leaves mPlan null, so both placeholders show the failure title.
			if (mPlan != null) {
				planCategory.removePreference(planLoading);
				planCategory.addPreference(planPref);
				updatePlanPreference(mPlan.name);

				mobileInc.removePreference(mobileIncLoading);
				mobileInc.addPreference(mobileIncPref);
				mobileIncPref.setIncluded(hasMobileIncluded);
			} else {
				planLoading.setTitle(R.string.pref_failed_title);
				mobileIncLoading.setTitle(R.string.pref_failed_title);
			}
		}

	}

}
