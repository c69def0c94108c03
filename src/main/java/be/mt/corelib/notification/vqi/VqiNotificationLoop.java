/*
 * Posts one ongoing notification under a fixed id, so each post replaces the previous one. mLevel
 * remembers the level shown and suppresses repeats. cancel clears both, so the next update posts
 * again even at the same level.
 */
package be.mt.corelib.notification.vqi;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import be.mt.cherry.R;

import com.bw.sip.SipCore;

/**
 * Keeps one status bar notification with the current voice quality, rewritten only when the level
 * changes.
 */
public class VqiNotificationLoop implements VqiNotification {

	private static final int NOTIFICATION_ID = 2002;

	private final Context mContext;
	private final NotificationManager mManager;
	private SipCore.EVoiceQualityLevel mLevel;

	public VqiNotificationLoop(Context context) {
		mContext = context;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public synchronized void update(SipCore.EVoiceQualityLevel level) {
		if (level == mLevel) {
			return;
		}
		mLevel = level;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setSmallIcon(R.drawable.icon_ongoing_call)
				.setContentTitle(mContext.getString(getTextResId(level)))
				.setOngoing(true);
		mManager.notify(NOTIFICATION_ID, builder.build());
	}

	@Override
	public synchronized void cancel() {
		mLevel = null;
		mManager.cancel(NOTIFICATION_ID);
	}

	private static int getTextResId(SipCore.EVoiceQualityLevel level) {
		// Red and black share the poor text; any other level shows the connecting text.
		switch (level) {
		case eVQGreen:
			return R.string.connection_status_good;
		case eVQOrange:
			return R.string.connection_status_ok;
		case eVQRed:
		case eVQBlack:
			return R.string.connection_status_poor;
		default:
			return R.string.connection_status_connecting;
		}
	}
}
