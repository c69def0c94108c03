// Stand-in for com.throrinstudio.android.library.validator.Validate of the throrinstudio form validator library
// (no registry serves it): the validators of one text field.
package com.throrinstudio.android.library.validator;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Validate {

	private final TextView mField;
	private final List<Validator> mValidators = new ArrayList<Validator>();

	public Validate(TextView field) {
		mField = field;
	}

	public void addValidator(Validator validator) {
		mValidators.add(validator);
	}

	/** Stops at the first failing validator and shows its message as the field's error. */
	public boolean isValid() {
		for (Validator validator : mValidators) {
			if (!validator.isValid(mField.getText())) {
				mField.setError(validator.getMessage());
				return false;
			}
		}
		mField.setError(null);
		return true;
	}
}
