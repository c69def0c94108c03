/*
 * Rewrites numbers passed through the ordered outgoing-call broadcast: a dialed number starting
 * with "#99#" loses that prefix, so every later receiver sees only the rest; other numbers are
 * left as they are.
 */
package be.mt.corelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.mt.cherry.devices.Device;

public class NewOutgoingCallReceiver extends BroadcastReceiver {
    public final static String EXTRA_PROCESSED_BY_CHERRY = "be.mt.cherry.EXTRA_PROCESSED_BY_CHERRY";
    public final static String EXTRA_INTENT_NEW_OUTGOING_CALL = "be.mt.cherry.EXTRA_INTENT_NEW_OUTGOING_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null result is skipped entirely.
        String number = getResultData();
        if (number != null) {
            // Example: "#99#0123" has its four prefix characters cut by substring(4), leaving
            // "0123".
            if (number.startsWith("#99#")) {
                // strip the #99# prefix from the dialed number
                setResultData(getResultData().substring(4));
            } else {
                if (!Device.needsSenseCallReceiverFix(context)) {
                }
            }
        }
    }
}
