// Stand-in for com.throrinstudio.android.library.validator.Validator of the throrinstudio form validator library
// (no registry serves it): one rule a field's text must pass.
package com.throrinstudio.android.library.validator;

import android.content.Context;

public abstract class Validator {

	protected Context mContext;

	public Validator(Context context) {
		mContext = context;
	}

	public abstract boolean isValid(Object value);

	/** The error shown on the field when isValid fails. */
	public abstract String getMessage();
}
