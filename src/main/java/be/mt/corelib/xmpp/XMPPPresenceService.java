/*
 * Started and stopped through its static helpers: onCreate registers a receiver for the two
 * actions and turns presence on, and onDestroy unregisters it and turns presence off. Between the
 * two, broadcasts from setAvailability and the reset helper reach mReceiver, which turns them into
 * setPresent calls on the application's MessageManager.
 */
package be.mt.corelib.xmpp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.messaging.MessageManager;
import be.mt.corelib.util.DebugLog;

/**
 * Keeps the user present on the XMPP server, which is how incoming VoIP calls reach the app: while
 * it runs, the app's MessageManager stays connected. Availability changes arrive as broadcasts, so
 * sending them is harmless while the service is not running.
 */
public class XMPPPresenceService extends Service {

	private static final String ACTION_SET_AVAILABILITY = "be.mt.corelib.xmpp.SET_AVAILABILITY";
	private static final String ACTION_RESET_INCOMING_PRESENCE_ENABLE = "be.mt.corelib.xmpp.RESET_INCOMING_PRESENCE_ENABLE";
	private static final String EXTRA_AVAILABILITY = "availability";

	/**
	 * Repeated starts do not run onCreate again, so presence is switched on only at creation or by
	 * a broadcast.
	 */
	public static void startService(Context context) {
		context.startService(new Intent(context, XMPPPresenceService.class));
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, XMPPPresenceService.class));
	}

	/**
	 * 0 takes the user offline; any higher level makes them available.
	 */
	public static void setAvailability(Context context, int availability) {
		Intent intent = new Intent(ACTION_SET_AVAILABILITY);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_AVAILABILITY, availability);
		context.sendBroadcast(intent);
	}

	/**
	 * Makes the user available for incoming calls again.
	 */
	public static void sendResetIncomingPresenceEnableBroadcast(Context context) {
		Intent intent = new Intent(ACTION_RESET_INCOMING_PRESENCE_ENABLE);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_SET_AVAILABILITY.equals(intent.getAction())) {
				// A missing extra reads as 0 and takes the user offline; e.g. an availability of 2
				// gives setPresent(true).
				setPresent(intent.getIntExtra(EXTRA_AVAILABILITY, 0) > 0);
			} else {
				// The only other registered action is the reset one.
				setPresent(true);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(ACTION_SET_AVAILABILITY);
		filter.addAction(ACTION_RESET_INCOMING_PRESENCE_ENABLE);
		registerReceiver(mReceiver, filter);
		setPresent(true);
	}

	@Override
	public void onDestroy() {
		// Unregistering first means no broadcast handled later can turn presence back on after it
		// is switched off.
		unregisterReceiver(mReceiver);
		setPresent(false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void setPresent(boolean present) {
		MessageManager messages = BaseApplication.App.MessageManager;
		// The change is only logged, not kept for later, so presence stays as it was.
		if (messages == null) {
			DebugLog.i(DebugLog.LogCategory.PRESENCING, "no MessageManager: presence not available");
			return;
		}
		messages.setEnabled(present);
	}
}
