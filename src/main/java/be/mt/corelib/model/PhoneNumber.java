/*
 * Wraps one raw phone number string and works out its normalized, display and dial-permission
 * forms each time they are asked for, caching nothing. Display formatting and the local-number
 * check both parse the number with libphonenumber against the SIM country, while isLegalToCall
 * checks it against the provisioned white and black prefix lists.
 */
package be.mt.corelib.model;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import be.mt.cherry.provisioning.DestinationNumbersProvider;
import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.util.DebugLog;

import com.bw.sip.NumberUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;

public class PhoneNumber {
	private final String mNumber;
	
	public PhoneNumber(String number) {
		mNumber = number;
	}
	
	public String getRawNumber() {
		return mNumber;
	}
	
	/**
	 * NumberUtils does the normalization, then PhoneNumberUtils.stripSeparators drops spaces,
	 * dashes and brackets and keeps digits and dial characters such as '+'.
	 */
	public String getInE164(Context context) {
		String returnString = NumberUtils.normalizeNumber(mNumber, context);
		return PhoneNumberUtils.stripSeparators(returnString);
	}

	/**
	 * Removes every '+', not only a leading one.
	 */
	public String getInE164StripPlus(Context context) {
		return getInE164(context).replace("+", "");
	}
	
	/**
	 * Numbers of six characters or fewer, such as "1234", are returned unchanged without parsing;
	 * only longer ones go through formatForDisplay.
	 */
	public String getDisplayFormat(Context context) {
		if (mNumber == null) {
			return null;
		} else if (mNumber.length() > 6) {
			return formatForDisplay(context);
		} else {
			return mNumber;
		}
	}
	
	public String getNormalizedFormat(Context context) {
		return NumberUtils.normalizeNumber(mNumber, context);
	}
	
	public boolean isLegalToCall(Context context) {
		return isNumberLegalToCall(context, mNumber);
	}
	
	/**
	 * Determine if the phonenumber is a local number. This is done by comparing country codes. Eg: if you use Belgium, all local numbers start with +32.
	 * @param c Context
	 */
	public boolean isLocalNumber(Context c) {
		boolean isLocal = false;
		
		TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		// libphonenumber expects an upper-case region code, so a SIM value such as "be" becomes
		// "BE".
		final String simCountryIso = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
		
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(mNumber, simCountryIso);
			
			// Example: with a BE SIM the region's code is 32, so "+32 2 123 45 67" counts as local
			// and "+31 ..." does not. A parse failure is caught and leaves the result false.
			if (phonenumber.getCountryCode() == phoneUtil.getCountryCodeForRegion(simCountryIso)) {
				isLocal = true;
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		
		return isLocal;
	}
	
	public boolean isEmpty() {
		return TextUtils.isEmpty(mNumber);
	}
	
	private String formatForDisplay(Context context) {
		String returnString;
		final String simIso = CherryUtils.getSimCountryCode(context);
		
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phonenumber = phoneUtil.parse(mNumber, simIso);
			
			// A number from the SIM's own country gets the NATIONAL form and any other gets the
			// INTERNATIONAL form with its country code. If parsing fails, the raw string is shown.
			if (phonenumber.getCountryCode() == phoneUtil.getCountryCodeForRegion(simIso)) {
				returnString = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
			} else {
				returnString = phoneUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			}
		} catch (NumberParseException e) {
			DebugLog.e("NumberParseException in PhoneNumber", e);
			returnString = mNumber;
		}
		
		return returnString;
	}
	
	private boolean isNumberLegalToCall(Context context, String number) {
		String callNumber;
		
		// One leading '+' is removed so the number can be compared with prefixes stored without
		// it.
		if (number.startsWith("+")) {
			callNumber = number.substring(1);
		} else {
			callNumber = number;
		}
				
		boolean allowed = true;
		final DestinationNumbersProvider dnp = new DestinationNumbersProvider(context);
		final ArrayList<String> whiteList = dnp.getWhiteList();
		final ArrayList<String> blackList = dnp.getBlackList();
		
		boolean isInWhiteList = false;
		for (String whiteNumber : whiteList) {
			if (callNumber.startsWith(whiteNumber)) {
				isInWhiteList = true;
				break;
			}
		}
		// A number is allowed only if it starts with some whitelist prefix and with no blacklist
		// prefix. With whitelist "32" and blacklist "3290", "3247..." is allowed and "3290..." is
		// refused, and an empty whitelist refuses every number.
		if (isInWhiteList) {
			boolean isInBlackList = false;
			for (String blackNumber : blackList) {
				if (callNumber.startsWith(blackNumber)) {
					isInBlackList = true;
					break;
				}
			}
			if (isInBlackList) {
				allowed = false;
			}
		} else {
			allowed = false;
		}
		
		return allowed;
	}
	
	@Override
	public String toString() {
		return getRawNumber();
	}
}
