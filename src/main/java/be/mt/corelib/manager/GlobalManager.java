/*
 * Wraps remote global-API calls for the current user: reporting the client version, finding which
 * phone numbers belong to app users, fetching end-user data and id, and looking up a partner API
 * endpoint. Every method except the endpoint lookup authenticates with the stored OspreyToken.
 * Token and credential failures come back to the caller as an IOException with the original as its
 * cause.
 */
package be.mt.corelib.manager;

import android.content.Context;

import be.mt.cherry.contacts.CherryContact;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.EndUser;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.PartnersApi;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.UnknownUserException;

import java.io.IOException;
import java.util.ArrayList;

public class GlobalManager {   
	
	private final RemoteApiProvider mRemote;
	private final AuthManager mAuthManager;
	private final DatabaseAccess<OrganizationUrls> mDatabase;
	
	public GlobalManager(Context context, RemoteApiProvider remote, AuthManager authManager) {
		mRemote = remote;
		mAuthManager = authManager;
		mDatabase = new DatabaseAccess<>(context, OrganizationUrls.class);
	}

	/**
	 * Sends the platform, app version, device maker and model, OS version and language together
	 * with the credentials, and returns nothing on success.
	 */
	public void reportClientVersionEx(final String platform, final String appVersion, final String manufacturer, final String model, final String osVersion, final String language) throws IOException {
		final OspreyToken ospreyToken;
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		try {
			mRemote.getGlobalApi().reportClientVersionEx(ospreyToken.getUsername(), ospreyToken.getPasswordHash(), platform, appVersion, manufacturer, model, osVersion, language);
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);
		}
	}

	/**
	 * The numbers array is passed to the API unchanged, and the server's list of matching contacts
	 * is returned as is.
	 */
	public final ArrayList<CherryContact> getCherryUsers(String[][] numbers) throws IOException {

		final OspreyToken ospreyToken;
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		try {
			return mRemote.getGlobalApi().getCherryUsers(ospreyToken.getUsername(), ospreyToken.getPasswordHash(), numbers);
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);
		}
	}

	/**
	 * Needs no token, so it can be called before the user is authenticated; its failures propagate
	 * straight from the API.
	 */
	public final PartnersApi getPartnersApiEndpoint(String appName, String version) throws IOException {
		return mRemote.getGlobalApi().getPartnersApiEndpoint(appName, version);
	}

	public EndUser getEnduserData(long enduserId) throws IOException {
		final OspreyToken ospreyToken;
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		try {
			EndUser endUser = mRemote.getGlobalApi().getEnduserData(ospreyToken.getUsername(), ospreyToken.getPasswordHash(), enduserId);
			// Builds a new array of the same length instead of changing the entries in place, for
			// example "3212345" becomes "+3212345".
			String[] numbers = new String[endUser.numbers.length];
			int i = 0;
			for (String number : endUser.numbers) {
				numbers[i++] = "+" + number;	// prefix + to each number
			}
			endUser.numbers = numbers;
			return endUser;
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);
		} catch (UnknownUserException e) {
			throw new IOException("UnknownUserException", e);
		}
	}

	/**
	 * Returns the id the server gives for the authenticated user; that id can then be passed to
	 * getEnduserData.
	 */
	public long getEnduserId() throws IOException {
		final OspreyToken ospreyToken;
		try {
			ospreyToken = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}

		try {
			return mRemote.getGlobalApi().getEnduserId(ospreyToken.getUsername(), ospreyToken.getPasswordHash());
		} catch (CredentialsException e) {
			throw new IOException("CredentialsException", e);
		}
	}

}
