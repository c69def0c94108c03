/*
 * Immutable pair set once in the constructor; IdentityProvider reads both parts and passes them to
 * the identity API.
 */
package be.mt.corelib.auth.token;

/**
 * Username and password hash sent with every backend call.
 */
public class OspreyToken extends AuthToken {

	private final String mUsername;
	private final String mPasswordHash;

	public OspreyToken(String username, String passwordHash) {
		mUsername = username;
		mPasswordHash = passwordHash;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPasswordHash() {
		return mPasswordHash;
	}
}
