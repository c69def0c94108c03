/*
 * Relays broadcasts into SyncService starts, carrying nothing but the interval.
 */
package be.mt.cherry.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each sync request (the alarms, boot, the main screen, the connection service) to
 * SyncService with its operation.
 */
public class SyncRequestReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, SyncService.class);
		// Only the interval extra is copied; a broadcast without it sends SYNC_INTERVAL_NONE.
		service.putExtra(SyncService.SYNC_INTERVAL, intent.getIntExtra(SyncService.SYNC_INTERVAL, SyncService.SYNC_INTERVAL_NONE));
		context.startService(service);
	}
}
