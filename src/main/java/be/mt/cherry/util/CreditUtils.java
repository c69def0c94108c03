package be.mt.cherry.util;

import android.content.Context;

import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.Credit;
import be.mt.corelib.model.CreditLimit;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Credit expiry is stored as an absolute epoch-millisecond timestamp; remaining time is always
 * derived from it against the current clock.
 */
public class CreditUtils {

    /**
     * Returns the credit duration
     * 
     * @param context
     * @return long
     */
    public static long getCreditDuration(Context context) {
        long expiry = getCreditExpiration(context);
        long now = new Date().getTime();

        // Clamped at 0, so expired credit or a never-fetched expiry (stored default 0) both read
        // as no time left.
        long duration = expiry - now;
        if (duration < 0) {
            duration = 0;
        }
        return duration;
    }

    /**
     * Return a readable string of the remaining credit time
     * 
     * @param context
     * @return String
     */
    public static String getCreditExpirationTime(Context context) {
        String ans = "";
        // Returns "" when no time is left, so the no-time-left text in getCreditDurationPretty is
        // not reached from here.
        if (getCreditDuration(context) > 0) {
            ans += getCreditDurationPretty(context);
        }
        return ans;
    }

    /**
     * Return a nice string of the credit. If you want a more detailed credit in String use Credit Object
     * 
     * @param context
     * @return String
     */
    public static String getCredit(Context context) {
        String ans = "";
        if (!String.valueOf(Global.getPrefs(context).getString("credit.cash", "")).equals("")) {
            if (!ans.equals(""))
                ans += ", ";
            ans += Global.getPrefs(context).getString("credit.cash", "");
        }
        return ans;
    }

    /**
     * Get our current credit duration from remote server and store it locally
     * 
     * @param context
     */
    public static void getCreditExpirationFromServer(Context context) {
        try {
            // The server value is seconds from now and is stored as an absolute time; 3600 fetched
            // now expires one hour later.
            long expiry = BaseApplication.App.CreditManager.getCreditDuration();
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date());
            cal.add(Calendar.SECOND, (int) expiry);
            setCreditExpiration(context, cal.getTimeInMillis());

        } catch (IOException e) {
            DebugLog.e("error fetching credit duration from server", e);
        }
    }

    /**
     * Get our current credit duration and money left from the remote server and store them locally
     * 
     * @param context
     */
    public static void getDetailedCreditExpirationFromServer(Context context) {
        try {
            Credit credit = BaseApplication.App.CreditManager.getDetailedCredit();
            Calendar cal = new GregorianCalendar();
            cal.setTime(new Date());
            // expiration_date is treated as seconds from now, the same as in
            // getCreditExpirationFromServer.
            cal.add(Calendar.SECOND, credit.expiration_date);
            // money_left is stored in its String.valueOf form, and getCredit returns exactly that
            // text.
            setDetailedCreditExpiration(context, cal.getTimeInMillis(), String.valueOf(credit.money_left));
        } catch (IOException e) {
            DebugLog.e("error fetching credit duration from server", e);
        }
    }

    /**
     * Fetches the account limits from the server
     * 
     * @param context
     * @return the account limits, or null if fetching failed
     */
    public static List<CreditLimit> getAccountLimitsFromServer(Context context) {
        List<CreditLimit> accountLimits = null;
        try {
            accountLimits = BaseApplication.App.CreditManager.getAccountLimits();
        } catch (IOException e) {
            DebugLog.e("error fetching credit account limits from server", e);
        }
        return accountLimits;
    }

    /**
     * Return the duration of your credit
     * 
     * @param context
     * @return String
     */
    private static String getCreditDurationPretty(Context context) {
        long duration = getCreditDuration(context);
        String durationText;

        if (duration <= 0) {
            durationText = context.getString(R.string.credit_duration_no_time_left);
        } else {
            // Example: 90,061,000 ms is 1 day, 1 hour, 1 minute, 1 second and shows as days and
            // hours only. Leftover seconds are dropped, so 59,999 ms shows 0 minutes.
            long days = duration / (24 * 60 * 60 * 1000);
            duration -= days * (24 * 60 * 60 * 1000);

            long hours = duration / (60 * 60 * 1000);
            duration -= hours * (60 * 60 * 1000);

            long minutes = duration / (60 * 1000);
            duration -= minutes * (60 * 1000);

            if (days > 0) {
                durationText = days + " " + context.getString(R.string.credit_duration_days) + ", " + hours + " " + context.getString(R.string.credit_duration_hours);
            } else if (hours > 0) {
                durationText = hours + " " + context.getString(R.string.credit_duration_hours) + ", " + minutes + " " + context.getString(R.string.credit_duration_minutes);
            } else {
                durationText = minutes + " " + context.getString(R.string.credit_duration_minutes);
            }
        }

        return durationText;
    }

    private static void setCreditExpiration(Context context, long expirationTimestamp) {
        Global.getPrefs(context).edit().putLong("credit.expiration", expirationTimestamp).commit();
    }

    private static long getCreditExpiration(Context context) {
        return Global.getPrefs(context).getLong("credit.expiration", 0);
    }

    /**
     * Stores expiration date and money left locally
     * 
     * @param context
     * @param expirationTimestamp
     * @param moneyLeft
     */
    private static void setDetailedCreditExpiration(Context context, long expirationTimestamp, String moneyLeft) {
        Global.getPrefs(context).edit().putLong("credit.expiration", expirationTimestamp).commit();
        Global.getPrefs(context).edit().putString("credit.cash", moneyLeft).commit();
    }
}
