/*
 * Posts and removes the app's two notifications that appear outside a call. Each one auto-cancels
 * when tapped and opens MainActivity. The missed call notification carries an extra that selects
 * the recent calls tab; the firewall notification carries the firewall evasion action instead. The
 * constant ids serve as both notification ids and PendingIntent request codes. Posting again
 * therefore replaces the earlier notification of the same kind, and hideAllNotifications can
 * cancel exactly these two.
 */
package be.mt.cherry;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import be.mt.cherry.activities.MainActivity;

/**
 * The app's status bar notifications outside a call: missed VoIP calls and a detected firewall.
 */
public class CherryNotificationManager {

	/**
	 * Doubles as the request code of this notification's PendingIntent.
	 */
	private static final int NOTIFICATION_MISSED_CALL = 1001;
	private static final int NOTIFICATION_FIREWALL = 1002;

	/** MainActivity offers to turn on TURN when started with this action. */
	public static final String ACTION_ENABLE_FIREWALL_EVASION = "be.mt.cherry.action.ENABLE_FIREWALL_EVASION";

	/** The second tab is the recent calls list. */
	private static final int TAB_RECENT_CALLS = 1;

	/**
	 * callerName may be null; the number is shown then.
	 */
	public static void notifyMissedCall(Context context, String callerName, String number, long whenMillis) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra(MainActivity.EXTRA_TAB_SELECTED, TAB_RECENT_CALLS);
		// FLAG_UPDATE_CURRENT below makes an existing PendingIntent with this request code take
		// this intent's extras.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_missed_call)
				.setContentTitle(context.getString(R.string.notification_missed_call))
				.setContentText(callerName != null ? callerName : number)
				.setWhen(whenMillis)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_MISSED_CALL, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		// A later missed call reuses this id, so it replaces this notification rather than adding
		// another; only the latest caller is shown.
		getManager(context).notify(NOTIFICATION_MISSED_CALL, builder.build());
	}

	public static void notifyFirewallDetected(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(ACTION_ENABLE_FIREWALL_EVASION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_warning)
				.setContentTitle(context.getString(R.string.dialog_title_enable_firewall_evasion))
				.setContentText(context.getString(R.string.notification_firewalldetection_message))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_FIREWALL, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		getManager(context).notify(NOTIFICATION_FIREWALL, builder.build());
	}

	/**
	 * Removes the notifications posted here; call notifications are left alone.
	 */
	public static void hideAllNotifications(Context context) {
		NotificationManager manager = getManager(context);
		manager.cancel(NOTIFICATION_MISSED_CALL);
		manager.cancel(NOTIFICATION_FIREWALL);
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
