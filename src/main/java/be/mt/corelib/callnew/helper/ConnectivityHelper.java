/*
 * Ends the SIP call when connectivity changes and the active network is no longer a connected
 * Wi-Fi network. initialize registers the receiver for connectivity broadcasts and clear
 * unregisters it, so clear must follow a matching initialize.
 */
package be.mt.corelib.callnew.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bw.sip.SipCore;

public class ConnectivityHelper {

    private final Context mContext;
    private final ConnectivityManager mManager;
    private final SipCore mCore;

    public ConnectivityHelper(Context context, SipCore core) {
        mContext = context;
        mCore = core;
        mManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void initialize() {
        mContext.registerReceiver(wifiBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void clear() {
        mContext.unregisterReceiver(wifiBroadcastReceiver);
    }

    /**
     * False when there is no active network, and also for any non-Wi-Fi type even if connected,
     * for example a connected mobile network makes validType false and the call is hung up.
     */
    private boolean isConnectivityValid() {
        boolean connected = false;
        NetworkInfo info = mManager.getActiveNetworkInfo();
        if (info != null) {
            boolean validType = info.getType() == ConnectivityManager.TYPE_WIFI;
            connected = validType && info.isConnected();
        }
        return connected;
    }

    /**
     * Reacts to every connectivity broadcast and reads the current state from the manager, not
     * from the intent's extras.
     */
    private BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isConnectivityValid()) {
                mCore.hangup0();
            }
        }
    };

    public static class ConnectivityException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
