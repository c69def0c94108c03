/*
 * Builds a plain call notification with a fixed icon and no hang-up action. The title carries the
 * call state and the text carries the number. getNotification takes its title, text and timestamp
 * from three helpers, each branching only on whether the call is still initial or ringing; contact
 * details are never read.
 */
package be.mt.corelib.callnew.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import be.mt.cherry.R;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallManager;
import be.mt.corelib.callnew.activity.CallActivity;

@Deprecated
public class LegacyNotificationProvider implements CallManager.NotificationProvider {

	private Context mContext;

	public LegacyNotificationProvider(Context c) {
		mContext = c;
	}

	@Override
	public Notification getNotification(Call call) {
		// Tapping the notification opens CallActivity through request code 0 with
		// FLAG_UPDATE_CURRENT, so a re-post updates the existing PendingIntent.
		Intent callIntent = new Intent(mContext, CallActivity.class);

		return new NotificationCompat.Builder(mContext).
			setSmallIcon(R.drawable.icon_ongoing_call).
			setContentTitle(getNotificationTitle(call)).
			setContentText(getNotificationText(call)).
			setContentIntent(PendingIntent.getActivity(mContext, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT)).
			setWhen(getWhen(call)).
			setUsesChronometer(true).
			build();
	}

	/**
	 * Returns 0 while ringing; afterwards the chronometer runs from the call's start time.
	 */
	private long getWhen(Call call) {
		if(call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
			return 0L;
		}

		return call.getStartTime();
	}

	/**
	 * Here the state string is the title, where the newer providers put the contact name or
	 * number.
	 */
	private String getNotificationTitle(Call call) {
		if(call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
			return mContext.getString(R.string.ringing);
		}

		return mContext.getString(R.string.n1_1_notification_ongoingcall_title);
	}

	/**
	 * For example, a ringing call shows only its number, and an ongoing call shows the
	 * ongoing-call message, a space, then the number.
	 */
	private String getNotificationText(Call call) {
		if(call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
			return call.getNumber();
		}

		return mContext.getString(R.string.n2_1_notification_ongoingcall_message)+" "+call.getNumber();
	}
}
