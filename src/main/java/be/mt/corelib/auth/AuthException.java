/*
 * Only carries the intent to the caller, which decides whether to start it.
 */
package be.mt.corelib.auth;

import android.content.Intent;

/**
 * Thrown when credentials are missing; the intent leads to the screen that supplies them.
 */
public class AuthException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because Intent is not Serializable; a deserialized exception returns a null
	 * intent.
	 */
	private final transient Intent mIntent;

	public AuthException(Intent intent) {
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
