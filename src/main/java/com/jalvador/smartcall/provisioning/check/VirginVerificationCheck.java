/*
 * Verification step that checks the SMS code through the app's own API. doVerifyCode reads the
 * stored token and sends its username and password hash along with the code. Auth failures become
 * a ProvisioningException that carries an intent for the screen able to resolve them.
 */
package com.jalvador.smartcall.provisioning.check;

import android.app.Activity;
import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.check.VerificationCheck;
import be.mt.corelib.remote.exception.CredentialsException;

import com.jalvador.smartcall.remote.VirginApiProvider;

import java.io.IOException;

/**
 * Verifies the fixed line with the SMS code through the Virgin API. A wrong code, too many
 * attempts or no pending code reach the caller unwrapped (they are IOExceptions), so LoginActivity
 * can tell them from success.
 */
public class VirginVerificationCheck extends VerificationCheck {

	/**
	 * Kept separately because the base class receives the same object only as a RemoteApiProvider,
	 * which has no getVirginApi.
	 */
	private final VirginApiProvider mVirginRemote;

	public VirginVerificationCheck(Context context, AuthManager authManager, VirginApiProvider remote,
			Class<? extends Activity> verifyActivityClass) {
		super(context, authManager, remote, BaseApplication.App.AppInfo, verifyActivityClass, null);
		mVirginRemote = remote;
	}

	@Override
	protected void doVerifyCode(String code) throws VerificationException, ProvisioningException, IOException {
		try {
			OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
			mVirginRemote.getVirginApi().verifyCode(token.getUsername(), token.getPasswordHash(), code);
		} catch (AuthException e) {
			// The AuthException's own intent is passed on so the caller can start it.
			throw new ProvisioningException(e.getIntent(), e);
		} catch (CredentialsException e) {
			// Cleared before throwing, so the rejected credentials are not reused on the next
			// attempt.
			mAuthManager.clearCredentials();
			throw new ProvisioningException(mAuthManager.getIntent(), e);
		}
	}
}
