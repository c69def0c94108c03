/*
 * Holds the SpecialNumber records for the app flavour, loaded from the remote special-number API
 * and mirrored into a local table. refresh downloads the list, replaces every stored row and sets
 * the in-memory list; getData serves that list or, the first time, reads the table sorted
 * ascending by process_order. sync calls refresh only when DataPullHelper reports that a pull is
 * due and then records the pull, while onProvisioning always refreshes and marks the first pull.
 * Reset and the provisioned hook leave the data in place.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.dao.DataListProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DataPullHelper;

import java.io.IOException;
import java.util.List;

public class SpecialNumberProvider implements DataListProvider<SpecialNumber>, Provisionable,
		Syncable {
	private static final long PULL_INTERVAL = 48000000L;
	private static final String PULL_ID = "SpecialNumberProvider";

	private final RemoteApiProvider mRemote;
	private final AppInfo mAppInfo;
	private final DataPullHelper mPullHelper;
	private final DatabaseAccess<SpecialNumber> mRepoSpecialNumber;

	/**
	 * Null until getData reads the table or refresh downloads; after refresh it holds the list in
	 * the order the API returned, not sorted by process_order.
	 */
	private List<SpecialNumber> mData;

	public SpecialNumberProvider(Context context, RemoteApiProvider remoteApi, AppInfo appInfo) {
		mRemote = remoteApi;
		mAppInfo = appInfo;
		mPullHelper = new DataPullHelper(context, PULL_ID, PULL_INTERVAL);
		mRepoSpecialNumber = new DatabaseAccess<SpecialNumber>(context, SpecialNumber.class);
	}

	@Override
	public List<SpecialNumber> getData() {
		if (mData == null) {
			mData = getDataFromDB();
		}
		return mData;
	}

	private List<SpecialNumber> getDataFromDB() {
		return mRepoSpecialNumber.getAllOrderBy("process_order", true);
	}

	@Override
	public void refresh() throws IOException {
		// The cache is assigned before the table is rewritten, but if getSpecialNumbers throws
		// IOException, neither the cache nor the table changes.
		mData = mRemote.getSpecialNumberApi().getSpecialNumbers(mAppInfo.flavour);
		mRepoSpecialNumber.deleteAll();
		for (SpecialNumber specialNumber : mData) {
			mRepoSpecialNumber.create(specialNumber);
		}
	}

	@Override
	public void sync(AuthManager authManager) throws AuthException, IOException {
		// If refresh throws, notifyPulled is skipped, so the pull is still due on the next sync.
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

}
