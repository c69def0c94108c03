/*
 * Provides the current terms-and-conditions text, fetched from the terms API by flavour, locale
 * and a stored timestamp string, and saves the text in a private SharedPreferences file. refresh
 * updates the in-memory object and writes its terms text, and getData returns that object or, when
 * there is none, rebuilds one from the stored text and timestamp. sync refreshes whenever
 * DataPullHelper says a pull is due, while onProvisioning always refreshes and records the first
 * pull. A TermsAndConditionUpToDateException from the API is printed and swallowed, leaving the
 * previous object in place.
 */
package be.mt.corelib.dao.provider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.TermsAndCondition;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;

public class TermsAndConditionProvider extends BaseDataProvider<TermsAndCondition> implements
		Provisionable, Syncable {
	private static final long PULL_INTERVAL = 0;
	private static final String PULL_ID = "TermsAndConditionProvider";
	private final Context mContext;
	private final RemoteApiProvider mRemote;
	private final DataPullHelper mPullHelper;
	private final AppInfo mAppInfo;
	/**
	 * Holds whatever the API call last returned, so a null answer clears it and getData then falls
	 * back to preferences.
	 */
	private TermsAndCondition mTermsAndCondition;

	@SuppressWarnings("unused")
	private Class<? extends Activity> mTermsAndConditionsActivityClass;

	public TermsAndConditionProvider(Context context, RemoteApiProvider remoteApi, AppInfo appInfo) {
		super(TermsAndCondition.class);
		mContext = context;
		mRemote = remoteApi;
		mAppInfo = appInfo;
		mPullHelper = new DataPullHelper(context, PULL_ID, PULL_INTERVAL);
	}

	/**
	 * Fetches the latest terms & conditions for the app's flavour and locale and caches the terms.
	 */

	@Override
	public void refresh() throws IOException {
		try {
			mTermsAndCondition = mRemote.getTermsAndConditionApi().getCurrentTerms(
					mAppInfo.flavour,
					mAppInfo.locale,
					getLastCachedTimestamp());
		} catch (TermsAndConditionUpToDateException e) {
			// An up-to-date answer leaves the field untouched, so the block below rewrites the
			// terms already held.
			e.printStackTrace();
		}
		// Both null checks guard the write, so a null object or null terms leaves the stored text
		// as it was; commit writes synchronously.
		if (mTermsAndCondition != null) {
			if (mTermsAndCondition.terms != null) {
				mContext.getSharedPreferences("TermsAndConditionsCheck.PREFERENCES",
						Context.MODE_PRIVATE)
						.edit()
						.putString("PREFERENCE_TERMS",
								mTermsAndCondition.terms).commit();
			}
		}
	}

	private String getLastCachedTimestamp() {
		// Sent as the last argument of getCurrentTerms; when nothing is stored, the string "0" is
		// sent.
		return mContext.getSharedPreferences("TermsAndConditionsCheck.PREFERENCES",
				Context.MODE_PRIVATE)
				.getString("PREFERENCE_TIMESTAMP", "0");
	}

	private void setLastCachedTimestamp(long timestamp) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
				.edit();
		prefs.putLong("PREFERENCE_TIMESTAMP", timestamp).commit();
	}

	@Override
	public void sync(AuthManager authManager) throws AuthException, IOException,
			TermsAndConditionUpToDateException {
		if (mPullHelper.shouldPull()) {
			refresh();
			mPullHelper.notifyPulled();
		}
	}

	@Override
	public void onProvisioning(ProvisioningManager nextProvisioningManager)
			throws ProvisioningException, IOException {
		refresh();
		mPullHelper.notifyFirstPull();
	}

	@Override
	public void onProvisioned(ProvisioningManager nextProvisioningManager)
			throws ProvisioningException, IOException {
	}

	@Override
	public void onReset(ProvisioningManager nextProvisioningManager) {
	}

	@Override
	public TermsAndCondition getData() {
		if (mTermsAndCondition == null) {
			// The return value is ignored because getTermsFromPreferences assigns the field
			// itself.
			getTermsFromPreferences();
		}
		return mTermsAndCondition;
	}

	private TermsAndCondition getTermsFromPreferences() {
		if (mTermsAndCondition == null) {
			// getData calls this only while the field is null, so that path always builds a fresh
			// object.
			mTermsAndCondition = new TermsAndCondition();
		}
		// parseLong throws NumberFormatException on a non-numeric stored string; with nothing
		// stored, the timestamp becomes -1 and the terms an empty string.
		mTermsAndCondition.timestamp = Long.parseLong(mContext.getSharedPreferences(
				"TermsAndConditionsCheck.PREFERENCES",
				Context.MODE_PRIVATE).getString("PREFERENCE_TIMESTAMP", "-1"));
		mTermsAndCondition.terms = mContext.getSharedPreferences(
				"TermsAndConditionsCheck.PREFERENCES",
				Context.MODE_PRIVATE).getString("PREFERENCE_TERMS", "");
		return mTermsAndCondition;
	}

}
