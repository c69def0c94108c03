/*
 * Builds the call notification as a single standard layout, with the contact photo scaled to the
 * system large-icon size when one exists. getNotification assembles the small icon, large icon,
 * title, text, timestamp and two tap targets from private helpers. getLargeIcon returns one of
 * three things: no bitmap, the app logo, or a scaled contact photo. Compatibility mode, fixed at
 * construction from the API level, selects the older small icon and drops the large icon.
 */
package be.mt.corelib.callnew.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import be.mt.cherry.R;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallManager;
import be.mt.corelib.callnew.activity.CallActionActivity;
import be.mt.corelib.callnew.activity.CallActivity;

public class SimpleNotificationProvider implements CallManager.NotificationProvider {
	
	private final Context mContext;	
	private final boolean mCompatibilityMode;
	
	private static final int REQUEST_CODE_MAIN = 0;
    private static final int REQUEST_CODE_HANGUP = 1;
    
	public SimpleNotificationProvider(Context c) {
		mContext = c;
		// True only below Honeycomb, and fixed for the provider's lifetime.
		mCompatibilityMode = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);		
	}

	@Override
	public Notification getNotification(Call call) {
		return new NotificationCompat.Builder(mContext)			
			.setSmallIcon(getSmallIconResource(call))
			.setLargeIcon(getLargeIcon(call))
			.setContentTitle(getNotificationTitle(call))
			.setContentText(getNotificationText(call))				
			.setContentIntent(getCallActivityAction())
			.addAction(R.drawable.ic_action_hangup, mContext.getString(R.string.hangup), getHangupAction())
			.setWhen(getWhen(call))
			.setUsesChronometer(true)
			.build();
	}
	
	/**
	 * Initial and ringing calls get the plain call icon; later states get the ongoing icon; older
	 * platforms always get the legacy icon.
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
	 * Returns 0 until the call leaves the initial or ringing state; after that the chronometer
	 * counts from the call's start time.
	 */
	private long getWhen(Call call) {
		if(call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
			return 0L;
		}
		
		return call.getStartTime();		
	}
	
	/**
	 * The title is the contact name only when lookup has finished and found one; otherwise it is
	 * the raw number.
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
	 * The text carries only the state: ringing while initial or ringing, otherwise the
	 * ongoing-call string.
	 */
	private String getNotificationText(Call call) {
		if(call.getState() == Call.State.INITIAL || call.getState() == Call.State.RINGING) {
			return mContext.getString(R.string.ringing);
		}
		
		return mContext.getString(R.string.n1_1_notification_ongoingcall_title);		
	}
	
	/**
	 * Compatibility mode returns null first. Otherwise the contact photo is read: a null photo
	 * yields the app logo, and only a real photo is scaled.
	 */
	private Bitmap getLargeIcon(Call call) {
		if(mCompatibilityMode) {
			return null;
		} else if(!call.getContactInfoLoaded()) {
			getDefaulLargeIcon(call);
		}
		
		Bitmap contactImage = call.getContactImage();		
		if(contactImage == null) {
			return getDefaulLargeIcon(call);
		}		
		
		return getScaledBitmap(contactImage);
	}
	
	/**
	 * Decodes the logo resource again on each call, without scaling; the call argument plays no
	 * part.
	 */
	private Bitmap getDefaulLargeIcon(Call call) {
		return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo);
	}
	
	@SuppressLint("InlinedApi")
	private Bitmap getScaledBitmap(Bitmap image) {
		Resources r = mContext.getResources();
		float height = r.getDimension(android.R.dimen.notification_large_icon_height);
		float width = r.getDimension(android.R.dimen.notification_large_icon_width);
		return Bitmap.createScaledBitmap(image, (int) width, (int) height, false);						
	}
	
	private PendingIntent getCallActivityAction() {   	
        Intent callIntent = new Intent(mContext, CallActivity.class);
        // Request code 0 keeps the open-call PendingIntent distinct from the hang-up one (code 1).
        return PendingIntent.getActivity(mContext, REQUEST_CODE_MAIN, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	private PendingIntent getHangupAction() {
        // The hang-up action starts CallActionActivity with the intent it supplies.
        Intent hangupIntent = CallActionActivity.getHangupIntent(mContext);
        return PendingIntent.getActivity(mContext, REQUEST_CODE_HANGUP, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
