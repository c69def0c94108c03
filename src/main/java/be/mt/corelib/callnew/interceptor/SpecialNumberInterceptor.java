/*
 * Looks up the dialled number in a provider list of regex rules. The first rule that matches
 * decides how the number is handled: the call goes on, the call goes on after the user confirms
 * it, the number is sent to a GSM calling app with or without a prompt, or the call is cancelled
 * with a dialog. The confirmation flow uses shared static state. callPopup throws until
 * confirmNumber has stored the same number, then clears it and lets the call go on. callGsm is
 * public and is also used by the emergency interceptor.
 */
package be.mt.corelib.callnew.interceptor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.CallInterceptor;
import be.mt.corelib.callnew.activity.SpecialNumberDialogActivity;
import be.mt.corelib.dao.provider.SpecialNumberProvider;
import be.mt.corelib.model.SpecialNumber;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class SpecialNumberInterceptor implements CallInterceptor {

    private final Context mContext;

    private final SpecialNumberProvider mProvider;

    /**
     * Static, so a confirmation given through one instance is seen by every instance; it holds at
     * most one number and is used up by a single matching call.
     */
    private static String sConfirmedNumber = null;

    /**
     * Must be called with the exact dialled string before that number is checked again; otherwise
     * callPopup shows its dialog once more.
     */
    public static void confirmNumber(String number) {

        sConfirmedNumber = number;
    }

    public SpecialNumberInterceptor(Context context, SpecialNumberProvider provider) {

        mContext = context;
        mProvider = provider;
    }

    @Override
    public void checkOutgoing(Call call) throws CallException {
    }

    @Override
    public void checkIncoming(Call call) throws CallException {
    }

    @Override
    public String quickCheckOutgoing(String number) throws CallException {

        // The provider's list is read again on every check, so rule changes take effect on the
        // next dialled number.
        List<SpecialNumber> numbers = mProvider.getData();

        for (SpecialNumber specialNumber : numbers) {

            // String.matches needs the whole number to match, so a rule of "11." matches "112" but
            // not "1120". Rules are tried in list order, and the first match is final.
            if (number.matches(specialNumber.number_regex)) {

                return handleSpecialNumber(number, specialNumber);
            }
        }

        return null;
    }

    /**
     * Returns the number to call when the call goes on and null for actions it does not know. The
     * popup, redirect and cancel branches leave by throwing instead.
     */
    private String handleSpecialNumber(String number, SpecialNumber specialNumber) throws CallException {

        SpecialNumber.ACTION action = specialNumber.getAction();
        String result;

        switch (action) {

            case CALL:

                result = call(number);

                break;

            case CALL_POPUP:

                result = callPopup(number);

                break;

            case REDIRECT:

                result = redirect(number);

                break;

            case REDIRECT_POPUP:

                result = redirectPopup(number);

                break;

            case CANCEL_POPUP:

                result = cancelPopup(number);

                break;

            default:

                result = null;

                break;
        }

        return result;
    }

    private String call(String number) {

        return number;
    }

    private String callPopup(String number) throws CallException {

        // First pass: nothing is confirmed, so the dialog is thrown. After the dialog calls
        // confirmNumber(number), the second pass goes on.
        if ((sConfirmedNumber == null) || (!sConfirmedNumber.equals(number))) {

            Intent intent = SpecialNumberDialogActivity.getCallIntent(mContext, number);

            throw new CallException(intent);
        }

        // Cleared so that each confirmation covers a single call attempt.
        sConfirmedNumber = null;

        return number;
    }

    private String redirect(String number) throws CallException {

        // callGsm may return null, in which case the exception carries no intent.
        Intent intent = callGsm(number, mContext);

        throw new CallException(intent);
    }

    private String redirectPopup(String number) throws CallException {

        Intent intent = SpecialNumberDialogActivity.getRedirectIntent(mContext, number);

        throw new CallException(intent);
    }

    private String cancelPopup(String number) throws CallException {

        // The cancel action always throws, so its result value is never used.
        Intent intent = DialogActivity.getOneButtonIntent(mContext, R.string.cancel_dialog_title, R.string.cancel_dialog_message,
                R.string.cancel_dialog_button_positive, null, null);

        throw new CallException(intent);
    }

    /**
     * Builds an explicit ACTION_CALL intent aimed at the first activity of another app that
     * resolves it, or returns null when there is none. For "112" it starts the native dialer
     * instead and returns null.
     */
    public static Intent callGsm(String number, Context context) {

        Intent intent = null;

        // This case builds no intent and returns null after starting the dialer.
        if (number.equals("112")) {

            useNativeDialer(number, context);

        } else {

            intent = new Intent(Intent.ACTION_CALL);
            // Marks the intent so that a receiver of this app can tell it has already been through
            // this processing.
            intent.putExtra("be.mt.cherry.EXTRA_PROCESSED_BY_CHERRY", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("tel:" + Uri.encode(number)));

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> callAppsList = pm.queryIntentActivities(intent, 0);

            // This app's own CallStarterActivity also takes ACTION_CALL and would call the number
            // here again, so only the other apps count.
            for (Iterator<ResolveInfo> it = callAppsList.iterator(); it.hasNext();) {

                // Removing through the iterator avoids a ConcurrentModificationException while
                // filtering the list in place.
                if (it.next().activityInfo.packageName.equals(context.getPackageName())) {

                    it.remove();
                }
            }

            if (callAppsList.isEmpty()) {

                return null;
            }

            // When several other apps remain, the first in the package manager's order is picked.
            ResolveInfo resolveInfo = callAppsList.get(0);
            intent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
        }

        return intent;
    }

    /**
     * Reaches the hidden getITelephony method through reflection. On any failure the dialer is
     * opened with the number instead.
     */
    private static void useNativeDialer(String number, Context context) {

        try {

            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            // getDeclaredMethod looks only at the runtime class itself, and setAccessible is
            // needed because the method is not public; any failure along the way falls through to
            // the catch.
            Method m = telephonyManager.getClass().getDeclaredMethod("getITelephony");
            m.setAccessible(true);

            ITelephony telephonyService = (ITelephony)m.invoke(telephonyManager);

            telephonyService.dial(number);

        } catch (Exception e) {

            e.printStackTrace();

            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
