/*
 * Lets an outgoing number through only when the active network is Wi-Fi and connected. Otherwise
 * it throws a "could not call" dialog intent with a message describing the cause. getDialogIntent
 * is protected so that subclasses such as the captive portal check can reuse the same dialog.
 */
package be.mt.corelib.callnew.interceptor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.CallInterceptor;

public class WifiOnlyInterceptor implements CallInterceptor {

    private final Context mContext;
    private final ConnectivityManager mManager;

    public WifiOnlyInterceptor(Context context) {

        mContext = context;
        // Fetched once here and reused on every check.
        mManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void checkOutgoing(Call call) throws CallException {
    }

    @Override
    public void checkIncoming(Call call) throws CallException {
    }

    @Override
    public String quickCheckOutgoing(String number) throws CallException {

        boolean isWifi;
        // Reflects the network state at the moment of dialling; null means there is no active
        // network at all.
        NetworkInfo info = mManager.getActiveNetworkInfo();

        if (info == null) {

            // The message text goes only into the exception; the user sees the same dialog as in
            // the other failure case.
            throw new CallException(getDialogIntent(), "No internet connection available");

        } else {

            isWifi = (info.getType() == ConnectivityManager.TYPE_WIFI);
        }

        // For example, an active mobile network fails on type, and Wi-Fi that is still connecting
        // fails on isConnected; both throw.
        if ((isWifi == false) || (info.isConnected() == false)) {

            throw new CallException(getDialogIntent(), "The available connection is not valid: " + info.getTypeName());
        }

        return null;
    }

    /**
     * A new intent is built on each call from mContext and two string resources, with null for the
     * last two arguments.
     */
    protected Intent getDialogIntent() {

        return DialogActivity.getOkButtonIntent(mContext, R.string.no_connection_dialog_could_not_call,
                R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app, null, null);
    }
}
