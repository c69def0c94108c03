/*
 * Ties the app's account into Android's sync framework and runs the registered Syncable objects.
 * sync() provisions first, then calls each syncable in the order added; an IOException or terms
 * exception from one is skipped, while an AuthException ends the loop. Provisioning failures end
 * the run silently. onProvisioned turns on automatic and periodic sync for the account,
 * requestSync asks for an immediate run, and onReset removes the periodic schedule.
 */
package be.mt.corelib.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.auth.AccountAuthManager;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncManager implements Provisionable {

	private final AccountAuthManager mAuthManager;
	private final List<Syncable> mSyncables;
	private final String mAuthority;
	/**
	 * Read in seconds from resources, the unit addPeriodicSync expects.
	 */
	private final long mSyncInterval;
	
	public SyncManager(Context context, AccountAuthManager authManager) {
		mAuthManager = authManager;
		mSyncables = new ArrayList<Syncable>();
		mAuthority = context.getString(R.string.config_sync_authority);
		mSyncInterval = context.getResources().getInteger(R.integer.config_sync_interval_seconds);
	}
	
	public void addSyncable(Syncable s) {
		mSyncables.add(s);
	}
	
	/**
	 * Synchronized so overlapping calls on one manager run one after another.
	 */
	synchronized void sync() {
		DebugLog.i(DebugLog.CATEGORY_TESTING, "----------------- Now syncincg!");
		try {
			// Syncables run only after provisioning succeeds; a failure here skips them all.
			BaseApplication.App.ProvisioningManager.provision();
			for (Syncable s : mSyncables) {
				try {
					// An AuthException thrown here is not caught inside the loop, so it jumps to
					// the outer catch and the remaining syncables are skipped.
					s.sync(mAuthManager);
				} catch (IOException e) {
					// a failing syncable does not stop the others
				} catch (TermsAndConditionUpToDateException e) {
		            e.printStackTrace();
				}
			}
		} catch (AuthException | ProvisioningException | IOException e) {
			// silently fail
		}
	}
	
	/**
	 * An AuthException is rethrown as a ProvisioningException carrying the same intent.
	 */
	public void requestSync() throws ProvisioningException {
		try {
			Account account = mAuthManager.getAccount();
			ContentResolver.requestSync(account, mAuthority, new Bundle());
		} catch (AuthException e) {
			throw new ProvisioningException(e.getIntent());
		}
	}
	
	@Override
	public void onProvisioning(ProvisioningManager provisioningManager)
			throws ProvisioningException, IOException {
	}

	@Override
	public void onProvisioned(ProvisioningManager provisioningManager)
			throws ProvisioningException, IOException {
		try {
			Account account = mAuthManager.getAccount();
			// Marks the account syncable, then enables automatic sync and a periodic sync with
			// empty extras.
			ContentResolver.setIsSyncable(account, mAuthority, 1);
			ContentResolver.setSyncAutomatically(account, mAuthority, true);
			ContentResolver.addPeriodicSync(account, mAuthority, new Bundle(), mSyncInterval);
		} catch (AuthException e) {
			throw new ProvisioningException(e.getIntent());
		}
	}

	@Override
	public void onReset(ProvisioningManager provisioningManager) {
		try {
			Account account = mAuthManager.getAccount();
			// Empty extras match those used in addPeriodicSync, which the framework needs in order
			// to find the schedule.
			ContentResolver.removePeriodicSync(account, mAuthority, new Bundle());
		} catch (AuthException e) {
			// Do nothing if we can't remove the sync schedule.
		}
	}
}
