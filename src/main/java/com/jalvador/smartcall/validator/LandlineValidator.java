package com.jalvador.smartcall.validator;

import android.content.Context;

import com.throrinstudio.android.library.validator.Validator;
import com.jalvador.smartcall.R;

/**
 * Validate landline
 */
public class LandlineValidator extends Validator {
	
    private Context mContext;
    
    public LandlineValidator(Context c) {
        super(c);
        mContext = c;
    }
	
	/**
	 * Method examines whether phone number is valid landline phone number or not
	 * @param value phone number to be examined
	 * @return true if phone number is valid landline phone number, otherwise false
	 */
	@Override
	public boolean isValid(Object value) {
		boolean valid = false;
		
        if(value != null) {
            // A non-null value that is not a CharSequence throws ClassCastException here.
            String number = ((CharSequence) value).toString();
            // The number must be exactly 11 characters and start with 01 or 02. Spaces, a leading
            // + or any other prefix fail.
            if(number.length() == 11) {        
                if(number.startsWith("01") || number.startsWith("02")) valid = true;			
            }
        }
		
		return valid;
	}
	
	/**
	 * @return Message to be displayed after failed validation
	 */
	@Override
	public String getMessage() {
		return mContext.getString(R.string.landline_invalid);
	}
	
}
