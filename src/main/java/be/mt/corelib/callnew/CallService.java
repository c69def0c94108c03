/*
 * Keeps the current call's notification in the foreground and forwards voice-quality events to a
 * separate notification. Each start command reads the notification provider and current call from
 * the application's call manager, moves its listener from any earlier call to the new one, and
 * posts the provider's notification with startForeground. Each later state change of the call
 * posts it again under the same id, which replaces it. onDestroy clears the provider under the
 * same lock that updateNotification takes, so a state change racing with destruction cannot put
 * the service back in the foreground.
 */
package be.mt.corelib.callnew;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.notification.vqi.VqiNotification;

import com.bw.sip.SipCore;

import de.greenrobot.event.EventBus;

public class CallService extends Service implements Call.CallListener {

    /**
     * Every startForeground call reuses this id, so a new notification replaces the old one
     * instead of adding a second.
     */
    private static final  int NOTIFICATION_ID  = 434343;

    private CallManager.NotificationProvider mProvider;
    private Call mCall;
    private VqiNotification mVqiNotification;

    private EventBus mEventBus = EventBus.getDefault();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mProvider = BaseApplication.App.CallManager.getNotificationProvider();
        // A repeated start may carry a different current call, so the listener is detached from
        // the previous one first.
        if (mCall != null) {
            mCall.removeCallListener(this);
        }
        mCall = BaseApplication.App.CallManager.getCurrentCall();
        updateNotification();
        mCall.addCallListener(this);

        mVqiNotification = ((BaseApplication) getApplication()).getVqiNotification();
        // Repeated start commands reach this line too; the check keeps the service from
        // registering twice. Sticky registration hands over the last voice-quality event at once.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.registerSticky(this);
        }
        
        // The call lives in this process only, so the service is not restarted after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mVqiNotification.cancel();

        mEventBus.unregister(this);

        synchronized(this) {
            mProvider = null;
            stopForeground(true);
            mCall.removeCallListener(this);
        }

        super.onDestroy();
    }

    @Override
    public synchronized void onCallStateChanged(Call call, Call.State state) {
        updateNotification();
    }

    private synchronized void
    updateNotification() {
        if (mProvider != null) {
            Notification notification = mProvider.getNotification(mCall);
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public void onEventMainThread(SipCore.EVoiceQualityLevel event) {
        mVqiNotification.update(event);
    }

}
