/*
 * Immutable holder of the three values, set once in the constructor. The password is kept as
 * given, not hashed, and getPassword returns it unchanged.
 */
package be.mt.corelib.auth.token;

/**
 * XMPP login: user, plain password and resource.
 */
public class KeyholeToken extends AuthToken {

	private final String mUsername;
	private final String mPassword;
	private final String mResource;

	public KeyholeToken(String username, String password, String resource) {
		mUsername = username;
		mPassword = password;
		mResource = resource;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getResource() {
		return mResource;
	}
}
