/*
 * Runs VoIP calls through SipCore as an Android service that in-process UI code binds to through
 * LocalBinder. onCreate builds a single-thread executor, loads SIP settings, takes Wi-Fi locks,
 * records the current audio volume, ringer mode and audio mode, starts listening to native
 * telephony and system settings changes, and registers on EventBus. Command methods such as call,
 * accept, hold and dtmf queue SipCore calls on that one worker, so they run off the main thread in
 * the order they were issued. SipCore state events arrive through the onEventMainThread overloads
 * and drive the foreground notification, audio focus, volume restore and GSM handover. The
 * executor, call data, handover helper and SIP settings sit in static fields and are shared by
 * every instance.
 */
package be.mt.corelib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import be.mt.cherry.CherryNotificationManager;
import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.activity.InCallActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.call.HandoverIntentSupport;
import be.mt.corelib.model.CallData;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.notification.vqi.VqiNotification;
import be.mt.corelib.util.DebugLog;

import com.bw.sip.SipCore;
import com.bw.sip.SipSettings;
import com.bw.sip.SipSettingsFactory;

import de.greenrobot.event.EventBus;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the audio focus listener so the service can pass itself to requestAudioFocus and
 * abandonAudioFocus.
 */
public class CallService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Returned from onStartCommand, so the system does not recreate the service on its own after
     * the process is killed.
     */
    private static int mStartMode = START_NOT_STICKY;

    /**
     * Returned from onUnbind; false means onRebind is not called when clients bind again.
     */
    private static boolean mAllowRebind = false;

    /**
     * Stays null when SipSettingsFactory returns null, which is why getCallSummary checks it
     * before reading port and crypto flags.
     */
    private static SipSettings mSipSettings;

    private static HandoverIntentSupport mHandoverSupport;

    /**
     * Replaced with a new instance on every outgoing call, so mute, hold and rejected flags do not
     * carry over from an earlier call.
     */
    private static CallData mCallData;

    private final IBinder mBinder = new LocalBinder();

    private static SipCore mSipCore = SipCore.getInstance();

    /**
     * One worker shared by all command methods; it is null once onDestroy has run, and every
     * command method then returns without doing anything.
     */
    private static ThreadPoolExecutor sThreadPool;

    private static VqiNotification mVqiNotification;

    private Notification mNotification;

    private NotificationManager mNotificationManager;

    /**
     * Set true when an outgoing call is placed; cleared after a hangup, on disconnect and when the
     * call is handed over to GSM.
     */
    public static AtomicBoolean isCallRunning = new AtomicBoolean(false);

    private AudioManager mAudioManager;

    /**
     * Holds the last speakerphone state chosen through toggleSpeaker.
     */
    private final AtomicBoolean speaker = new AtomicBoolean(false);

    /* 1 = incoming, 2 = outgoing */
    private int mCallDirection = CallData.DIRECTION_OUTGOING;

    private PhoneStateListener mPhoneStateListener;

    private EventBus mEventBus = EventBus.getDefault();

    /**
     * Set by call(); for incoming calls getCallNumber overwrites it with the remote number, and
     * the notification text reads it.
     */
    private String mCallNumber;

    /**
     * Both Wi-Fi locks are taken in onCreate, released in setCallEnded and onDestroy, and taken
     * again by setCallStarted.
     */
    private WifiManager.WifiLock mWifiLockFull;

    private WifiManager.WifiLock mWifiLockFullHighPref;

    /**
     * Posted as a sticky event when the native phone rings, so a subscriber that registers later
     * still receives it.
     */
    public enum EIncomingCall
    {
        eIncomingCall
    }
    
    private VolumeChangeObserver mVolumeChangeObserver;

    /**
     * Every volume read and write in this service goes through this stream.
     */
    private int mCurrentStream = AudioManager.STREAM_VOICE_CALL;

    /**
     * Captured once in onCreate before any call touches the audio settings, then written back on
     * disconnect or once the handover is done.
     */
    private int mInitialAudioVolume;
    private int mInitialAudioRingerMode;
    private int mInitialAudioMode;

    @Override
    public void onCreate()
    {
        super.onCreate();
        DebugLog.e(DebugLog.CATEGORY_CALLSERVICE, "onCreate");
        // The pool is static, so it still exists here only if an earlier instance was never
        // destroyed; onDestroy sets it to null.
        if (sThreadPool == null)
        {
            // One core thread, one max thread and an unbounded queue: commands run one at a time
            // in submit order, so hold followed by unHold reaches SipCore in that order.
            sThreadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
        else
        {
            DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "thread pool executor is already in place");
        }

        // The Handler is created in onCreate, which runs on the main thread, so work posted to it
        // runs on the main looper.
        mHandoverSupport = new HandoverIntentSupport(this, new Handler());

        mSipSettings = SipSettingsFactory.createSipSettings(this);
        // A missing configuration is only announced as a sticky uninitialized state; creation goes
        // on, and SipCore.init may be handed null below.
        if(mSipSettings == null)
        {
            mEventBus.postSticky(SipCore.ECallManagerState.eSSUninitialized);
        }

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
   
        mWifiLockFull = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "CallServiceFull");
        mWifiLockFull.acquire();

        mWifiLockFullHighPref = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"CallServiceFullHighPerf");
        // If the high-performance lock cannot be taken, the failure is logged and the service
        // carries on with only the full lock.
        try
        {
            mWifiLockFullHighPref.acquire();
        }
        catch(Exception e)
        {
            DebugLog.d("Acquiring WIFI_MODE_FULL_HIGH_PREF crashed! using the default",e);
        }

        mCallData = new CallData();

        // The SIP stack is set up only when an IP network usable for calls exists; if init then
        // fails, the exception aborts service creation.
        if ( NetworkUtil.hasIpNetworkForCalls(this))
        {
            if (!mSipCore.init(mSipSettings))
            {
                throw new RuntimeException("Could not initialize the sipStack");    
            }

            mSipCore.setMicroLevel(1.0f);

            DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "Sip stack initiated");
        }

      /*
       * Get the original volume & ringermode & audio mode to restore it once
       * the call is ended.
       */
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mInitialAudioVolume = mAudioManager.getStreamVolume(mCurrentStream);
        mInitialAudioRingerMode = mAudioManager.getRingerMode();
        mInitialAudioMode = mAudioManager.getMode();
      

        // From here on, native call states (ringing, off hook, idle) feed handover and
        // rejected-call handling.
        initPhoneStateListener();

        mVqiNotification = ((BaseApplication) getApplication()).getVqiNotification();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mVolumeChangeObserver = new VolumeChangeObserver(new Handler());
        // With notifyForDescendants true, any change under Settings.System, including volume keys,
        // reaches VolumeChangeObserver.onChange.
        this.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeChangeObserver);   

        // registerSticky immediately delivers the latest sticky event of each subscribed type; it
        // runs last so every field the handlers use is already set.
        mEventBus.registerSticky(this);
    }
    
    /**
     * Saves the user's in-call volume as a fraction of the stream maximum, which
     * initVolumeSettings applies at the next confirmed call.
     */
    private class VolumeChangeObserver extends ContentObserver
    {

        public VolumeChangeObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications()
        {           
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange)
        {         
            super.onChange(selfChange);
            
            int audioMode = mAudioManager.getMode();
            int currentRxVolume = 0;
            int maxRxVolume = 0;
          
            // Only during a call or ringtone, so volume changes made outside a call leave the
            // saved fraction untouched.
            if(audioMode == AudioManager.MODE_IN_COMMUNICATION || audioMode == AudioManager.MODE_IN_CALL  || audioMode == AudioManager.MODE_RINGTONE)
            {
                currentRxVolume = mAudioManager.getStreamVolume(mCurrentStream);
                maxRxVolume = mAudioManager.getStreamMaxVolume(mCurrentStream);
             
                // Example: volume 3 of max 5 gives 0.6; volume 0 of 5 gives 0, which is raised to
                // 0.15. The stored value always lies between 0.15 and 1.0.
                float adjust = (float)currentRxVolume / (float)maxRxVolume;
                
                if (adjust < 0.15f)
                {
                    adjust = 0.15f;
                }
                
                if (adjust > 1.0f)
                {
                    adjust = 1.0f;
                }            
                
                // commit writes synchronously; initVolumeSettings reads this same key with a
                // default of 0.5.
                Global.getPrefs(CallService.this).edit().putFloat("callsettings.rxleveladjust",adjust).commit();
                
                // The SIP playback level is reset to the configured integer divided by ten (a
                // resource value of 7 gives 0.7), separate from the system volume saved above.
                float speakerLevel = getResources().getInteger(R.integer.config_default_speaker_level) / 10.0f;
                setSpeakerLevel(speakerLevel);
                DebugLog.i(DebugLog.LogCategory.CallActivity,"Speaker Level: "+speakerLevel);
            
            }          
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "onStartCommand");
        // The intent is ignored; calls are driven through the bound interface and EventBus events.
        return mStartMode;
    }

    @Override
    public void onDestroy()
    {
        DebugLog.e(DebugLog.CATEGORY_CALLSERVICE, "onDestroy");
        // Teardown: cancel the quality notification, stop receiving events, then destroy the SIP
        // stack before releasing locks and listeners.
        mVqiNotification.cancel();
        mEventBus.unregister(this);
        mSipCore.destroy();
       
        // The isHeld checks skip locks that setCallEnded already released.
        if (mWifiLockFull != null)
        {
            if (mWifiLockFull.isHeld())
            {
                mWifiLockFull.release();
            }
        }

        if (mWifiLockFullHighPref != null)
        {
            if (mWifiLockFullHighPref.isHeld())
            {
                mWifiLockFullHighPref.release();
            }
        }
        
        if(mVolumeChangeObserver!=null)
        {
            this.getContentResolver().unregisterContentObserver(mVolumeChangeObserver);
        }

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE removes the telephony listener added in initPhoneStateListener.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // shutdownNow drops queued commands and interrupts a running one; the null that follows
        // makes later command calls return without doing anything.
        sThreadPool.shutdownNow();
        sThreadPool = null;

        super.onDestroy();
    }

    /**
     * Clients in the same process get the service object itself and call its public methods
     * directly.
     */
    public class LocalBinder extends Binder
    {
        public CallService getService()
        {
            return CallService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "onUnbind");
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent)
    {
        DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "onRebind");
    }

    private void initPhoneStateListener()
    {
        mPhoneStateListener = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                switch (state)
                {

                    case TelephonyManager.CALL_STATE_RINGING:
                        // Sticky, so a call screen that registers after the ring still learns of
                        // the native incoming call.
                        mEventBus.postSticky(EIncomingCall.eIncomingCall);
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // The native phone going off hook after the handover is complete signals
                        // that the GSM leg is up; this service also receives the posted event and
                        // restores audio.
                        if (mHandoverSupport.isHandOverToGSMComplete())
                        {
                            DebugLog.d(DebugLog.LogCategory.Handover, "Native phone off hook while in handover, sending eCSHandoverDone.");
                            mEventBus.postSticky(SipCore.ECallState.eCSHandoverDone);
                        }
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:

                        // The rejected-call flag that refuse() sets is cleared once the native
                        // phone goes idle.
                        if (mCallData.isRejectedIncomingCall())
                        {
                            mCallData.setRejectedIncomingCall(false);
                        }

                        // Going idle while still handing over means the GSM call ended before the
                        // handover finished, so it is reported as a failure.
                        if (mHandoverSupport.isHandingOverToGSM())
                        {
                            DebugLog.e(DebugLog.CATEGORY_CALLSERVICE, "GSM call ended");
                            mHandoverSupport.onHandoverToGSMFailed();
                        }
                        break;
                }
            }
        };

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * EventBus delivers SipCore call states to this method on the main thread, so the AudioManager
     * and notification calls below run there.
     */
    public void onEventMainThread(SipCore.ECallState event)
    {
        DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "onEventMainThread: " + event);

        switch (event)
        {
            case eCSCalling:
                // Transient focus on the voice call stream is requested while dialing; a refusal
                // is only logged, and the call still proceeds.
                int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                String msg = "AudioManager >>  requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIEN)";
                DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, msg);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "AudioManager >>  requestAudioFocus(...) failed:" + result);
                }
                break;

            case eCSConfirmed:
                // Id 111 is the one cancelNotification removes; running in the foreground keeps
                // the service alive for the whole call.
                startForeground(111,
                        getNotification(getString(R.string.n1_1_notification_ongoingcall_title), 
                                getString(R.string.n2_1_notification_ongoingcall_message) + " " + mCallNumber));
                // setCallStarted marks the call as started and takes the Wi-Fi locks again, then
                // initVolumeSettings applies the saved volume fraction.
                setCallStarted();  
                initVolumeSettings();                 
                break;

            case eCSEarly:
                // Reuses id 111, so the ringing notification is later replaced in place by the
                // ongoing-call one.
                startForeground(111, 
                        getNotification(getString(R.string.ringing), mCallNumber));
                DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "AudioManager >> AudioManager.MODE_RINGTONE");
                break;

            case eCSDisconnected:
                stopForeground(true);
                isCallRunning.set(false);
                mVqiNotification.cancel();
                cancelNotification();

                // After a completed GSM handover the audio is left alone here; it is restored on
                // eCSHandoverDone instead.
                if (!mHandoverSupport.isHandOverToGSMComplete())
                {
                    try
                    {
                        // A failure to restore the ringer mode is logged, and the volume and focus
                        // restore still runs.
                        mAudioManager.setRingerMode(mInitialAudioRingerMode);
                    }
                    catch (Exception e)
                    {
                        DebugLog.e(DebugLog.CATEGORY_CALLSERVICE, e.getMessage());
                    }

                    DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "AudioManager >> " + mInitialAudioMode);
                    mAudioManager.setStreamVolume(mCurrentStream, mInitialAudioVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mAudioManager.abandonAudioFocus(this);
                    DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "AudioManager >> abandonAudioFocus(this)");
                }
                break;

            case eCSHangup:
                mVqiNotification.cancel();
                cancelNotification();
                break;

            // The SIP leg is being handed to GSM, so the handover is marked complete and the
            // foreground notification is dropped.
            case eCSHandingOver:
                if (mHandoverSupport != null)
                {
                    mHandoverSupport.onHandoverToGSMComplete();
                }
                stopForeground(true);
                isCallRunning.set(false);
                break;

            // Same restore as on disconnect, applied once the native call has taken over.
            case eCSHandoverDone:
                try
                {
                    mAudioManager.setRingerMode(mInitialAudioRingerMode);
                }
                catch (Exception e)
                {
                    DebugLog.e(DebugLog.CATEGORY_CALLSERVICE, e.getMessage());
                }

                DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "AudioManager >> " + mInitialAudioMode);
                mAudioManager.setStreamVolume(mCurrentStream, mInitialAudioVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                mAudioManager.abandonAudioFocus(this);
                DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "AudioManager >> abandonAudioFocus(this)");
                break;

            default:
                break;
        }
    }

    /**
     * Returns without effect once the service is destroyed; state is set on the caller's thread
     * and dialing happens on the worker.
     */
    public void call(final String callee)
    {
        if (sThreadPool == null)
        {
            return;
        }

        mCallNumber = callee;
        mCallDirection = CallData.DIRECTION_OUTGOING;
        isCallRunning.set(true);
        mCallData = new CallData();

        sThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                mCallData.setData(mCallNumber, mCallDirection);
                // Spaces and plus signs are removed before dialing, so "+12 345" is dialed as
                // "12345".
                mSipCore.call(mCallNumber.replace(" ", "").replace("+", ""));
            }
        });
    }

    public void register()
    {
        // Direction 1 marks incoming (see the field comment), so getCallNumber and getNotification
        // treat the next call as incoming.
        mCallDirection = 1;

        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    mSipCore.register(true);
                }
            });
        }
    }

    public void hangup()
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    mSipCore.hangup();
                    // The running flag is cleared only after SipCore.hangup returns on the worker
                    // thread.
                    isCallRunning.set(false);
                }
            });
        }
    }

    public void accept()
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    mSipCore.accept();
                }
            });
        }
    }

    public void refuse()
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    // The flag is set before refusing and cleared again by the telephony listener
                    // once the native phone is idle.
                    mCallData.setRejectedIncomingCall(true);
                    mSipCore.refuse();
                }
            });
        }
    }

    public void hold()
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    mSipCore.hold();
                    // The hold flag follows the request once SipCore.hold returns; isOnHold
                    // reports that flag.
                    mCallData.setOnHold(true);
                }
            });
        }
    }

    public void unHold()
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    mSipCore.unhold();
                    mCallData.setOnHold(false);
                }
            });
        }
    }

    public void handover()
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "AudioManager >> " + mInitialAudioMode);
                    // SipCore is told to hand over only when the GSM handover could be started;
                    // otherwise a toast reports the failure.
                    if (mHandoverSupport.handoverToGSM(false, mCallDirection))
                    {
                        mSipCore.handover();
                    }
                    else
                    {
                        /* toasts need a looper thread, so show it on the main thread */
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(), R.string.handover_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    public void dtmf(final char addedCharacter)
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    // One character per call; queued tones are played in the order they were
                    // entered.
                    mSipCore.playDtmf(addedCharacter);
                }
            });
        }
    }

    public void mute()
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    mCallData.setMuted(true);
                    mSipCore.muteMicro(true);
                }
            });
        }
    }

    public void unmute()
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {

                    mSipCore.muteMicro(false);
                    mCallData.setMuted(false);
                }
            });
        }
    }

    public boolean toggleSpeaker()
    {
        // The flag flips even when no AudioManager exists; the returned value is the new state.
        speaker.set(!speaker.get());
        if (mAudioManager != null)
        {
            mAudioManager.setSpeakerphoneOn(speaker.get());
        }
        else
        {
            DebugLog.e(DebugLog.CATEGORY_CALLSERVICE, "no AudioManager");
        }
        return speaker.get();
    }

    /**
     * Sets the SIP stack's playback level, not the system stream volume, on the worker thread.
     */
    public void setSpeakerLevel(final float level)
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    mSipCore.setSpeakerLevel(level);
                }
            });
        }

    }

    public void setMicrophoneLevel(final float level)
    {
        if (sThreadPool != null)
        {
            sThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    mSipCore.setMicroLevel(level);
                }
            });
        }
    }

    public long getCallDuration()
    {
        return mCallData.getDuration();
    }

    public void onEventMainThread(SipCore.EReleasableState state)
    {
        DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "new EReleasableState: " + state);

        switch (state)
        {
            case eRSReleasable:
                // stopSelf ends the service once SipCore reports it can be released; onDestroy
                // follows when no client is still bound.
                stopSelf();
                break;

            default:
                break;
        }
    }

    public void onEventMainThread(SipCore.EVoiceQualityLevel event)
    {
        // Voice quality levels are passed straight to the notification for display.
        mVqiNotification.update(event);
    }

    public boolean isMute()
    {
        return mCallData.isMuted();
    }

    public boolean isOnHold()
    {
        return mCallData.isOnHold();
    }

    public boolean isCallStarted()
    {
        return mCallData.isCallStarted();
    }

    public String getCallerName()
    {
        return mCallData.getCallerName();
    }

    public void setCallData(String number, int dir)
    {
        mCallData.setData(number, dir);
    }

    public void setCallerName(String name)
    {
        mCallData.setCallerName(name);
    }

    public String getCallNumber()
    {
        // For incoming calls the remote number is fetched again on every call and cached in
        // mCallNumber, which the notification text also uses.
        if (mCallDirection == 1)
        {
            /* fetch the caller's number */
            mCallNumber = mSipCore.getRemoteNumber();
        }

        return mCallNumber;
    }

    /**
     * Gathers network, device and call details; each source is checked for null, and the summary
     * counts as encrypted only when TLS and SRTP are both on.
     */
    public CallSummary getCallSummary(Context ctx)
    {
        CallSummary summary = new CallSummary();
        summary.setSsid(ctx);
        summary.setWifiStrength(ctx);
        summary.setSystemFingerPrint(Build.FINGERPRINT);
        summary.setCellId(ctx);
        summary.setLocationAreaCode(ctx);

        if (mSipSettings != null)
        {
            summary.setSipServerPort(mSipSettings.port);
            summary.setCrypted(mSipSettings.useTls==true && mSipSettings.useSrtp == true);
        }

        if (mHandoverSupport != null)
        {
            mHandoverSupport.updateCallSummary(summary);
        }

        if (mSipCore != null)
        {
            mSipCore.fillCallSummary(summary);
        }

        return summary;
    }

    public void setCallStarted()
    {
        // The guard keeps startCall from running again if the call is confirmed a second time.
        if (!mCallData.isCallStarted())
        {
            mCallData.startCall();
        }

        // The locks are taken again because setCallEnded releases them after each call.
        if (mWifiLockFull != null)
        {
            if (!mWifiLockFull.isHeld())
            {
                mWifiLockFull.acquire();
            }
        }

        if (mWifiLockFullHighPref != null)
        {
            if (!mWifiLockFullHighPref.isHeld())
            {
                mWifiLockFullHighPref.acquire();
            }
        }
    }

    public void setIsCallRunning(boolean isRunning)
    {
        isCallRunning.set(isRunning);
    }

    public void setCallEnded()
    {
        // Checked before endCall runs, with the current time as the missed-call time.
        if (mCallData.isMissed())
        {
            CherryNotificationManager.notifyMissedCall(this, mCallData.getCallerName(), mCallData.getNumber(), System.currentTimeMillis());
        }
        mCallData.endCall();

        if (mAudioManager != null)
        {
            mAudioManager.setSpeakerphoneOn(false);
        }

        mVqiNotification.cancel();

        if (mWifiLockFull != null)
        {
            if (mWifiLockFull.isHeld())
            {
                mWifiLockFull.release();
            }
        }

        if (mWifiLockFullHighPref != null)
        {
            if (mWifiLockFullHighPref.isHeld())
            {
                mWifiLockFullHighPref.release();
            }
        }
    }

    private Notification getNotification(String title, String details)
    {
        final Intent notificationIntent = new Intent(this, InCallActivity.class);
        // The extra's key depends on the call direction, and its value is the current number.
        notificationIntent.putExtra(mCallDirection==1?"be.mt.cherry.EXTRA_CALL_INCOMING_NUMBER":"be.mt.cherry.EXTRA_CALL_OUTGOING_NUMBER", mCallNumber);
        // SINGLE_TOP with CLEAR_TOP brings back a running InCallActivity instead of stacking a new
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon_ongoing_call)
                .setContentTitle(title)
                .setContentText(details)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)); 

        mNotification = builder.build();
        // Plain assignment replaces the builder's flags; with NO_CLEAR added, the user cannot
        // swipe the notification away.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT; 
        mNotification.flags |= Notification.FLAG_NO_CLEAR;

        return mNotification;
    }

    private void cancelNotification()
    {
        // Same id as the startForeground calls, so this removes the ringing or ongoing-call
        // notification.
        mNotificationManager.cancel(111);
    }
    
    private void initVolumeSettings(){
        
        // Uses the fraction saved by VolumeChangeObserver, or 0.5 when none exists, clamped to the
        // range 0.15 to 1.0.
        float speakerLevel = Global.getPrefs(this).getFloat("callsettings.rxleveladjust", 0.5f);          

        int maxRxVolume = mAudioManager.getStreamMaxVolume(mCurrentStream);

        if (speakerLevel < 0.15f)
        {
            speakerLevel = 0.15f;
        }
        if (speakerLevel > 1.0f)
        {
            speakerLevel = 1.0f;
        }

        // The cast truncates: with max 7 and 0.5, 3.5 becomes volume 3.
        mAudioManager.setStreamVolume(mCurrentStream, (int)((float)maxRxVolume * speakerLevel), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        // The variable is reused for the SIP playback level, which again comes from the configured
        // integer divided by ten.
        speakerLevel = getResources().getInteger(R.integer.config_default_speaker_level) / 10.0f;
        setSpeakerLevel(speakerLevel);
        DebugLog.i(DebugLog.LogCategory.CallActivity,"Speaker Level: "+speakerLevel);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Focus changes are only logged; the call's audio is neither paused nor ducked.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "------------- AudioManager.AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "------------- AudioManager.AUDIOFOCUS_LOSS");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "------------- AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            default:
                break;
        }
    }
}
