/*
 * A checked exception that carries the Intent of the screen the user must visit; whoever catches
 * it gets that intent from getIntent. The constructors differ only in adding a cause or a message.
 */
package be.mt.corelib.provisioning;

import android.content.Intent;

/**
 * Provisioning cannot go on; the intent leads to the screen that resolves it.
 */
public class ProvisioningException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because Intent is not Serializable; after serialization the field comes back as
	 * null.
	 */
	private final transient Intent mIntent;

	public ProvisioningException(Intent intent) {
		mIntent = intent;
	}

	public ProvisioningException(Intent intent, Throwable cause) {
		super(cause);
		mIntent = intent;
	}

	public ProvisioningException(Intent intent, String message) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent;
	}
}
