/*
 * Reads and writes the subscriber's service preferences through the remote preference API. Both
 * methods authenticate with the stored OspreyToken's username and password hash. Token and
 * credential failures are rethrown as IOException with the original as its cause.
 */
package be.mt.corelib.manager;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.model.SubscriberPreference;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

public class ServicePreferenceManager {

	private final RemoteApiProvider mRemote;
	private final AuthManager mAuthManager;

	public ServicePreferenceManager(RemoteApiProvider remote, AuthManager authManager) {
		mRemote = remote;
		mAuthManager = authManager;
	}

	/**
	 * Only the privacy-mode flag is sent. On success the method returns without a result.
	 */
	public void updateSubscriberPreferences(boolean isPrivacyMode) throws IOException {
		final OspreyToken ospreyToken;
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		try {
			mRemote.getPreferenceApi().updateSubscriberPreferences(ospreyToken.getUsername(), ospreyToken.getPasswordHash(), isPrivacyMode);
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);
		}
	}
			
	/**
	 * The SubscriberPreference object returned by the API is passed back to the caller without any
	 * change.
	 */
	public final SubscriberPreference getSubscriberPreferences() throws IOException {
		final OspreyToken ospreyToken;
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		try {
			return mRemote.getPreferenceApi().getSubscriberPreferences(ospreyToken.getUsername(), ospreyToken.getPasswordHash());
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);
		}
	}

}
