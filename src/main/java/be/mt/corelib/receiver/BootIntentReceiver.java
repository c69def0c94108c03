package be.mt.corelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.cherry.settings.Settings;
import be.mt.cherry.sync.SyncService;
import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.xmpp.XMPPPresenceService;

/**
 * On boot, requests a sync and may start the presence service; does nothing when the app is not
 * provisioned.
 */
public class BootIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The presence start is nested here, so it also needs boot completed and a provisioned
        // app.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && CherryUtils.isApplicationProvisioned(context)) {
            Intent syncIntent = new Intent();
            syncIntent.setAction("be.mt.cherry.syncrequest");

            // hand over the auto sync interval
            syncIntent.putExtra("be.mt.cherry.syncinterval", SyncService.SYNC_INTERVAL_BOOT);

            context.sendBroadcast(syncIntent);

            // immediately schedule a presence update if presencing is enabled preference is set and allowed by feature config
            if (Settings.get(context).isStartOnBootEnabled() && context.getResources().getBoolean(R.bool.config_feature_presencing)) {
                XMPPPresenceService.startService(context);
            }
        }

    }
}
