/*
 * Builds the call notification for the call manager, and uses an expanded big-picture layout when
 * the caller's contact photo is available. getNotification chooses between the styled builder and
 * getBasicNotification. Both layouts take their icon, title, text, timestamp and two tap targets
 * from the same private helpers, so a change to one helper shows in both. Compatibility mode is
 * set once at construction from the running API level; it forces the basic layout and the older
 * small icon.
 */
package be.mt.corelib.callnew.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import be.mt.cherry.R;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallManager;
import be.mt.corelib.callnew.activity.CallActionActivity;
import be.mt.corelib.callnew.activity.CallActivity;

public class BigPictureNotificationProvider implements CallManager.NotificationProvider {
	
	private final Context mContext;
	private final boolean mCompatibilityMode;
	
	private static final int REQUEST_CODE_MAIN = 0;
    private static final int REQUEST_CODE_HANGUP = 1;
    
	public BigPictureNotificationProvider(Context c) {
		mContext = c;
		// True only below Honeycomb, and evaluated once, so a provider never changes mode during
		// its lifetime.
		mCompatibilityMode = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);		
	}

	@Override
	public Notification getNotification(Call call) {		
		// Falls back to the basic layout on older platforms, and while contact lookup is
		// unfinished; the photo is read only after contact info has loaded.
		if(mCompatibilityMode || !call.getContactInfoLoaded()) {
			return getBasicNotification(call);
		}
		
		Bitmap contactImage = call.getContactImage();		
		// A loaded contact with no photo also gets the basic layout, so the big-picture style is
		// never built around a null bitmap.
		if(contactImage == null) {
			return getBasicNotification(call);
		}
		
		// The expanded view repeats the title and text as its big title and summary, so the
		// collapsed and expanded forms read the same.
		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
			.bigPicture(contactImage)
			.setBigContentTitle(getNotificationTitle(call))
			.setSummaryText(getNotificationText(call));
		
		return new NotificationCompat.Builder(mContext)			
			.setSmallIcon(getSmallIconResource(call))
			.setStyle(style)					
			.setContentTitle(getNotificationTitle(call))
			.setContentText(getNotificationText(call))				
			.setContentIntent(getCallActivityAction())
			.addAction(R.drawable.ic_action_hangup, mContext.getString(R.string.hangup), getHangupAction())
			.setWhen(getWhen(call))
			.setUsesChronometer(true)
			.build();		
	}
	
	private Notification getBasicNotification(Call call) {
		return new NotificationCompat.Builder(mContext)			
			.setSmallIcon(getSmallIconResource(call))
			.setContentTitle(getNotificationTitle(call))
			.setContentText(getNotificationText(call))				
			.setContentIntent(getCallActivityAction())
			.addAction(R.drawable.ic_action_hangup, mContext.getString(R.string.hangup), getHangupAction())
			.setWhen(getWhen(call))
			.setUsesChronometer(true)
			.build();
	}	
	
	/**
	 * Initial and ringing calls share the plain call icon; every other state gets the ongoing
	 * icon.
	 */
	private int getSmallIconResource(Call call) {
		if(mCompatibilityMode) {
			return R.drawable.icon_ongoing_call;
		} else if(call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
			return R.drawable.ic_notification_call;
		} else {
			return R.drawable.ic_notification_call_ongoing;
		}
	}
	
	/**
	 * Returns 0 while the call is initial or ringing. Afterwards it returns the call's start time,
	 * which is the value the chronometer (enabled by both builders) counts from.
	 */
	private long getWhen(Call call) {
		if(call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
			return 0L;
		}
		
		return call.getStartTime();		
	}
	
	/**
	 * Falls back to the number in two cases: contact info is still loading, or lookup finished but
	 * found no name.
	 */
	private String getNotificationTitle(Call call) {
		if(!call.getContactInfoLoaded()) {
			return call.getNumber();
		}
		
		String result = call.getContactName();
		if(result == null) {
			return call.getNumber();
		}
		
		return result;		
	}
	
	/**
	 * Body text depends only on state: the ringing string while initial or ringing, otherwise the
	 * ongoing-call string.
	 */
	private String getNotificationText(Call call) {
		if(call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
			return mContext.getString(R.string.ringing);
		}
		
		return mContext.getString(R.string.n1_1_notification_ongoingcall_title);		
	}
	
	private PendingIntent getCallActivityAction() {
        Intent callIntent = new Intent(mContext, CallActivity.class);
        // Request code 0 keeps this PendingIntent apart from the hang-up one (code 1).
        // FLAG_UPDATE_CURRENT makes each re-post refresh any matching existing PendingIntent.
        return PendingIntent.getActivity(mContext, REQUEST_CODE_MAIN, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	private PendingIntent getHangupAction() {
        Intent hangupIntent = CallActionActivity.getHangupIntent(mContext);
        // Because this is PendingIntent.getActivity, pressing the hang-up action starts
        // CallActionActivity with the intent it built.
        return PendingIntent.getActivity(mContext, REQUEST_CODE_HANGUP, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }	
}
