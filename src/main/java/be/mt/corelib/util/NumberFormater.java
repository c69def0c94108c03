package be.mt.corelib.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import be.mt.cherry.util.CherryUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

/**
 * Phone number formatting with libphonenumber, using the SIM country as the default region for
 * numbers without a leading +.
 */
public class NumberFormater {

    private static final int MIN_NUMBER_LENGTH = 7;

    /**
     * Formats the given number to be displayed to the user.
     * 
     * @param number
     *            string representation of the number
     * @param context
     *            The context
     * @return The formatted number string.
     */
    public static String formatForDisplay(String number, Context context) {

        String simCountryCode = CherryUtils.getSimCountryCode(context);
        PhoneNumber phoneNumber;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            phoneNumber = phoneUtil.parse(number, simCountryCode);
            // Numbers from the SIM's own country get national form, others international. For
            // example, on a SIM with region BE a +32 number shows nationally and a +33 number
            // internationally.
            if (phoneNumber.getCountryCode() == phoneUtil.getCountryCodeForRegion(simCountryCode)) {
                number = phoneUtil.format(phoneNumber, PhoneNumberFormat.NATIONAL);
            } else {
                number = phoneUtil.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (NumberParseException e) {
            /* Don't change the number if we can't identify the correct format */
            e.printStackTrace();
        }

        return number;
    }

    /**
     * Formats the given number to be displayed to the user in an international format. The SIM card country ISO code
     * is used as the default region.
     * 
     * @param number
     *            string representation of the number
     * @param context
     *            The context
     * @return The formatted international number string, or the unchanged number if it could not be parsed
     */
    public static String internationalFormatForDisplay(String number, Context context) {

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // libphonenumber region codes are upper case, so "be" becomes "BE". With no SIM the code
        // is empty, and then only numbers starting with + can be parsed; the rest come back
        // unchanged.
        String simCountryCode = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);

        PhoneNumber phoneNumber;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            phoneNumber = phoneUtil.parse(number, simCountryCode);

            number = phoneUtil.format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            /* Don't change the number if we can't identify the correct format */
            e.printStackTrace();
        }

        return number;
    }

    public static String formatForCalling(String number, Context context) {
        // Separators are removed before the length check, so "12 34 56" counts as 6 characters.
        number = PhoneNumberUtils.stripSeparators(number);

        // Numbers shorter than 7 characters, such as short service codes, are returned stripped
        // but otherwise as typed.
        if (number.length() < MIN_NUMBER_LENGTH) {
            return number;
        }

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String simCountryCode = telephonyManager.getSimCountryIso().toUpperCase(Locale.US);

        PhoneNumber phoneNumber;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            phoneNumber = phoneUtil.parse(number, simCountryCode);

            // E.164 is the + sign followed only by digits, with no spaces.
            number = phoneUtil.format(phoneNumber, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            /* Don't change the number if we can't identify the correct format */
            e.printStackTrace();
        }

        return number;
    }

    /**
     * True for any non-null, non-empty string.
     */
    public static boolean isValid(String s) {
        return isValid(s, 1);
    }

    /**
     * length is an inclusive minimum. Null always gives false.
     */
    public static boolean isValid(String s, int length) {
        return s != null && s.length() >= length;
    }

}
