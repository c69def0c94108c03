/*
 * Reads the username that SupportAuthManager keeps in the app preferences and wraps it in an
 * android Account, so code that expects an Account can work with these credentials.
 */
package be.mt.corelib.auth;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import be.mt.cherry.Global;

/**
 * SupportAuthManager's credential store, seen as an account of the given type: the account is
 * named after the stored username. The token type is not used, because tokens are built from the
 * stored credentials.
 */
public class AccountAuthManager extends SupportAuthManager {

	private final String mAccountType;

	public AccountAuthManager(Context context, Class<?> loginActivityClass, String accountType, String authTokenType) {
		super(context, loginActivityClass);
		mAccountType = accountType;
	}

	public Account getAccount() throws AuthException {
		String username = Global.getPrefs(mContext).getString(Global.PREF_USER, null);
		// Null and empty names both throw, carrying the login intent from getIntent().
		if (TextUtils.isEmpty(username)) {
			throw new AuthException(getIntent());
		}
		return new Account(username, mAccountType);
	}
}
