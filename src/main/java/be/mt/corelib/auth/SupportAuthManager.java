/*
 * Builds authentication tokens from a username, password and end-user id kept in the app's shared
 * preferences, and sends the user to a login activity when they are missing. A boolean preference
 * marks the initial state; it counts as set until the Bundle form of updateCredentials writes
 * false. check() fails while that flag is set. getAuthToken fails whenever a needed value is
 * absent or empty. Each failure is an AuthException carrying the login intent.
 */
package be.mt.corelib.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import be.mt.cherry.Global;
import be.mt.cherry.tools.MD5;
import be.mt.corelib.auth.token.AuthToken;
import be.mt.corelib.auth.token.EuidToken;
import be.mt.corelib.auth.token.KeyholeToken;
import be.mt.corelib.auth.token.OspreyToken;

import java.io.IOException;

public class SupportAuthManager extends AuthManager {
	
	public static final String CREDENTIAL_USERNAME = "SupportAuthManager.CREDENTIAL_USERNAME";
	
	public static final String CREDENTIAL_PASSWORD = "SupportAuthManager.CREDENTIAL_PASSWORD";
	
	public static final String CREDENTIAL_EUID = "SupportAuthManager.CREDENTIAL_EUID";
		
	/**
	 * An absent key means the initial state, because check() reads it with a default of true;
	 * clearCredentials removes it to get back to that state.
	 */
	private static final String PREFERENCE_INITIAL_STATE = "SupportAuthManager.PREFERENCE_INITIAL_STATE";
	
	protected Context mContext;
	
	private Class<?> mLoginActivityClass;
	
	public SupportAuthManager(Context context, Class<?> loginActivityClass) {
		mContext = context;
		mLoginActivityClass = loginActivityClass;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends AuthToken> T getAuthToken(Class<T> tokenClass) throws AuthException, IOException {	
		T result = null;
		
		if (tokenClass == OspreyToken.class) {
			result = tokenClass.cast(getOspreyToken());	
		} else if (tokenClass == KeyholeToken.class) {
			result = tokenClass.cast(getKeyholeToken());			
		} else if (tokenClass == EuidToken.class) {
			result = tokenClass.cast(getEuidToken());
		} else {
			throw new RuntimeException("Auth token type not supported on the current AuthManager implementation");
		}
				
		return result;
	}

	@Override
	public void check() throws AuthException {
		
		// While still in the initial state (no credentials stored yet)
		// throw an exception to stop from anything carrying on
		if(Global.getPrefs(mContext).getBoolean(PREFERENCE_INITIAL_STATE, true)) {
			throw new AuthException(getIntent());
		}
			
	}

	@Override
	public void invalidateAuthToken(Class<? extends AuthToken> tokenClass) {
		// The tokenClass argument is ignored: every stored credential is wiped, which also puts
		// check() back into the initial state.
		clearCredentials();		
	}

	@Override
	public void clearCredentials() {
		SharedPreferences.Editor editor = Global.getPrefs(mContext).edit();
		editor.remove(PREFERENCE_INITIAL_STATE);
		editor.remove("account.user");
		editor.remove("account.pass");
		editor.remove("account.euid");
		editor.commit();		
	}

	@Override
	public void updateCredentials(Bundle params) {
		SharedPreferences.Editor editor = Global.getPrefs(mContext).edit();
		// Leaving the initial state does not depend on the bundle's contents; keys the bundle
		// lacks keep their earlier stored values.
		editor.putBoolean(PREFERENCE_INITIAL_STATE, false);
		
		if(params.containsKey(CREDENTIAL_USERNAME)) {
			editor.putString("account.user", params.getString(CREDENTIAL_USERNAME));
		}
		if(params.containsKey(CREDENTIAL_PASSWORD)) {
			editor.putString("account.pass", params.getString(CREDENTIAL_PASSWORD));
		}
		if(params.containsKey(CREDENTIAL_EUID)) {
			editor.putString("account.euid", params.getString(CREDENTIAL_EUID));
		}
		editor.commit();
	}

	@Override
	public Intent getIntent() {
		Intent result = new Intent(mContext, mLoginActivityClass);
		// NEW_TASK is required when mContext is not an Activity, since Android refuses to start an
		// activity from such a context without it.
		result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return result;
	}
	
	/**
	 * Unlike the Bundle overload, this leaves the initial-state flag untouched, so check() still
	 * fails if the flag was never cleared.
	 */
	public void updateCredentials(String username, String password, String euid) {
		SharedPreferences.Editor editor = Global.getPrefs(mContext).edit();
		editor.putString("account.user", username);
		editor.putString("account.pass", password);
		editor.putString("account.euid", euid);
		editor.commit();
	}	
	
	private String getUsername(SharedPreferences prefs) throws AuthException {
		String result = prefs.getString("account.user", null);
		// An empty string counts as missing, so a blank saved field leads to login like an absent
		// one.
		if(result == null || result.equals("")) {
			throw new AuthException(getIntent());
		}
		return result;
	}	
	
	private String getPassword(SharedPreferences prefs) throws AuthException {
		String result = prefs.getString("account.pass", null);
		if(result == null || result.equals("")) {
			throw new AuthException(getIntent());
		}
		return result;
	}
	
	private String getEuid(SharedPreferences prefs) throws AuthException {
		String result = prefs.getString("account.euid", null);
		if(result == null || result.equals("")) {
			throw new AuthException(getIntent());
		}
		return result;
	}
	
	private OspreyToken getOspreyToken() throws AuthException, IOException {
		SharedPreferences prefs = Global.getPrefs(mContext);
		String username = getUsername(prefs);		
		String password = getPassword(prefs);
		
		// For username "bob" and password "pw", the hashed source is "bob:realm.example:pw".
		String source = username + ":realm.example:" + password;
		
		return new OspreyToken(username, MD5.md5(source));
	}	
	
	private KeyholeToken getKeyholeToken() throws AuthException, IOException {
		SharedPreferences prefs = Global.getPrefs(mContext);
		String username = getUsername(prefs);
		String password = getPassword(prefs);
		String enduser = getEuid(prefs);				
		
		// An euid of "42" gives the XMPP username "enduser_42"; the account username is passed
		// separately.
		String xmppUsername = "enduser_" + enduser;		
		return new KeyholeToken(xmppUsername, password, username);
	}
	
	private EuidToken getEuidToken() throws AuthException, IOException {
		SharedPreferences prefs = Global.getPrefs(mContext);
		// Only the euid is needed, so this token works without a stored username or password.
		String euid = getEuid(prefs);
		return new EuidToken(euid);
	}
}
