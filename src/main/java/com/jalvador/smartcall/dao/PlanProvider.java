/*
 * Keeps the user's plan list as fetched from the remote API. refresh() reads the stored auth token
 * and calls the API with its username, its password hash and the app's locale, then stores the
 * result. getData() only returns what the last successful refresh stored, so it is null until
 * refresh() succeeds.
 */
package com.jalvador.smartcall.dao;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.dao.BaseDataListProvider;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.remote.exception.CredentialsException;

import com.jalvador.smartcall.model.Plan;
import com.jalvador.smartcall.remote.VirginApiProvider;

import java.io.IOException;
import java.util.List;

public class PlanProvider extends BaseDataListProvider<Plan> {

	private List<Plan> mPlans;
	private final AuthManager mAuthManager;
	private final VirginApiProvider mRemote;
	private final AppInfo mAppInfo;
	
	public PlanProvider(AuthManager authManager, VirginApiProvider remote, AppInfo appInfo) {
		super(Plan.class);
		mAuthManager = authManager;
		mRemote = remote;
		mAppInfo = appInfo;
	}
	
	@Override
	public List<Plan> getData() {
		return mPlans;
	}

	@Override
	public void refresh() throws IOException {
		try {
			OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
			mPlans = mRemote.getVirginApi().getUserPlans(
					token.getUsername(), token.getPasswordHash(), mAppInfo.locale
					);
		} catch (AuthException e) {
			// An auth failure discards the cached token so the next refresh must obtain a new one.
			// The caller sees only a bare IOException, and mPlans keeps its earlier value.
			mAuthManager.invalidateAuthToken(OspreyToken.class);
			throw new IOException();
		} catch (CredentialsException e) {
			// A credentials failure wipes the stored credentials rather than just the token, again
			// surfacing as a plain IOException.
			mAuthManager.clearCredentials();
			throw new IOException();
		}
	}

}
