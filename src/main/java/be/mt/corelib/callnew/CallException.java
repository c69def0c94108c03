/*
 * An Exception that can carry an Intent, either or both of a detail message and an Intent, for the
 * screen to show when a call is refused; getIntent returns null when none was given.
 */
package be.mt.corelib.callnew;

import android.content.Intent;

public class CallException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final Intent mIntent;

	public CallException() {
		mIntent=null;
	}

	public CallException(String detailMessage) {
		super(detailMessage);
		mIntent=null;
	}

	public CallException(Intent intent) {
		mIntent=intent;
	}

	public CallException(Intent intent, String detailMessage) {
		super(detailMessage);
		mIntent=intent;
	}
	
	public Intent getIntent() {
		return mIntent;
	}
}
