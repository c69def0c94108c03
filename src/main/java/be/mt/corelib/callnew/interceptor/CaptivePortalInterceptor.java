/*
 * Blocks an outgoing call when the network sits behind a captive portal by throwing the inherited
 * no-connection dialog intent, while the inherited quick check that requires a connected Wi-Fi
 * network still applies to the dialled number.
 */
package be.mt.corelib.callnew.interceptor;

import android.content.Context;

import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallException;

public class CaptivePortalInterceptor extends WifiOnlyInterceptor {

    public CaptivePortalInterceptor(Context context) {

        super(context);
    }

    @Override
    public void checkOutgoing(Call call) throws CallException {

        if (NetworkUtil.isCaptivePortal()) {

            throw new CallException(getDialogIntent());
        }
    }

}
