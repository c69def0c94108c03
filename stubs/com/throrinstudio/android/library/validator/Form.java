// Stand-in for com.throrinstudio.android.library.validator.Form of the throrinstudio form validator library
// (no registry serves it): the fields of one form.
package com.throrinstudio.android.library.validator;

import java.util.ArrayList;
import java.util.List;

public class Form {

	private final List<Validate> mValidates = new ArrayList<Validate>();

	public void addValidates(Validate validate) {
		mValidates.add(validate);
	}

	/** Checks every field, so each failing one shows its error; true when all pass. */
	public boolean validate() {
		boolean valid = true;
		for (Validate validate : mValidates) {
			valid &= validate.isValid();
		}
		return valid;
	}
}
