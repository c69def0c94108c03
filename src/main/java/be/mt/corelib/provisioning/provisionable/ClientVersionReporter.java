/*
 * A Provisionable that, during provisioning, fetches the OspreyToken and sends the username,
 * password hash, platform, version name, device maker and model, an OS string and the language to
 * the global API. Auth and credential failures become ProvisioningExceptions. onProvisioned and
 * onReset do nothing.
 */
package be.mt.corelib.provisioning.provisionable;

import android.os.Build;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.helper.VersionHelper;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;
import java.util.Locale;

/**
 * Reports the client version at login, with the same values as ClientVersion.reportAll. An
 * IOException propagates, so provisioning fails on a network error.
 */
public class ClientVersionReporter implements Provisionable {

	private final AuthManager mAuthManager;
	private final RemoteApiProvider mRemote;
	private final AppInfo mAppInfo;

	public ClientVersionReporter(AuthManager authManager, RemoteApiProvider remote, AppInfo appInfo) {
		mAuthManager = authManager;
		mRemote = remote;
		mAppInfo = appInfo;
	}

	@Override
	public void onProvisioning(ProvisioningManager manager) throws ProvisioningException, IOException {
		String platform = VersionHelper.PLATFORM;
		// Joins language and country, for example "nl_BE"; a locale without a country gives "nl_".
		String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
		try {
			OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
			// The OS string is the platform name, a dash and Build.VERSION.RELEASE.
			mRemote.getGlobalApi().reportClientVersionEx(token.getUsername(), token.getPasswordHash(), platform,
					mAppInfo.versionName, Build.MANUFACTURER, Build.MODEL, platform + "-" + Build.VERSION.RELEASE, language);
		} catch (AuthException e) {
			// Passes on the intent the AuthException already carries.
			throw new ProvisioningException(e.getIntent(), e);
		} catch (CredentialsException e) {
			// Rejected credentials reset provisioning, and the intent that manager.reset() returns
			// goes into the exception.
			throw new ProvisioningException(manager.reset(), e);
		}
	}

	@Override
	public void onProvisioned(ProvisioningManager manager) throws ProvisioningException, IOException {
	}

	@Override
	public void onReset(ProvisioningManager manager) {
	}
}
