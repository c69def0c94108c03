/*
 * Immutable holder: the id is fixed at construction and only read back.
 */
package be.mt.corelib.auth.token;

/**
 * The end-user id of the account.
 */
public class EuidToken extends AuthToken {

	private final String mEuid;

	public EuidToken(String euid) {
		mEuid = euid;
	}

	public String getEuid() {
		return mEuid;
	}
}
