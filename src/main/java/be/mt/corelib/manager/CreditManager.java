/*
 * Fetches credit figures for the current user from the remote credit API: a duration, a detailed
 * Credit and a list of account limits. Each method first gets the OspreyToken and then sends its
 * username and password hash. AuthException and CredentialsException are wrapped in a new
 * IOException, so IOException is the only checked exception callers see, and the original stays
 * reachable through getCause().
 */
package be.mt.corelib.manager;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.model.Credit;
import be.mt.corelib.model.CreditLimit;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;
import java.util.List;

public class CreditManager {

	private final RemoteApiProvider mRemote;
	private final AuthManager mAuthManager;

	public CreditManager(RemoteApiProvider remote, AuthManager authManager) {
		mRemote = remote;
		mAuthManager = authManager;
	}

	public final long getCreditDuration() throws IOException {
		final OspreyToken ospreyToken;
		// Even an IOException from the token lookup is wrapped again, so the message tells which
		// step failed.
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		// A credentials rejection is only rethrown here; the stored token is not invalidated.
		try {
			return mRemote.getCreditApi().getCreditDuration(ospreyToken.getUsername(), ospreyToken.getPasswordHash());
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);
		}
	}
			
	public final Credit getDetailedCredit() throws IOException {
		final OspreyToken ospreyToken;
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		try {
			return mRemote.getCreditApi().getDetailedCredit(ospreyToken.getUsername(), ospreyToken.getPasswordHash());
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);
		}
	}

	public final List<CreditLimit> getAccountLimits() throws IOException {
		final OspreyToken ospreyToken;
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		try {
			return mRemote.getCreditApi().getAccountLimits(ospreyToken.getUsername(), ospreyToken.getPasswordHash());
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);	
		}
	}

}
