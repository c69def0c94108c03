/*
 * Callers ask for a token by its class. IdentityProvider shows the expected use: on AuthException
 * it invalidates the token, and on a credentials error from the server it calls clearCredentials.
 */
package be.mt.corelib.auth;

import android.content.Intent;
import android.os.Bundle;

import be.mt.corelib.auth.token.AuthToken;

import java.io.IOException;

/**
 * Hands out the tokens remote calls need and sends the user to the login screen (getIntent) when
 * there are no usable credentials.
 */
public abstract class AuthManager {

	public abstract <T extends AuthToken> T getAuthToken(Class<T> tokenClass) throws AuthException, IOException;

	/**
	 * Throws while no credentials have been given.
	 */
	public abstract void check() throws AuthException;

	public abstract void invalidateAuthToken(Class<? extends AuthToken> tokenClass);

	public abstract void clearCredentials();

	public abstract void updateCredentials(Bundle params);

	public abstract Intent getIntent();
}
