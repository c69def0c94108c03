/*
 * Runs the screen for a single VoIP call through CallService. It starts and binds that service;
 * for an outgoing number it places the call, and for an incoming one it registers and waits for
 * the invite. EventBus events for call state, voice quality and SIP codes drive the labels, the
 * buttons, the ringtone and the handover prompts. On disconnect it writes a row to the device call
 * log, then either opens the rating screen or sends the call summary in the background, and
 * finishes. Views, the service binder and the number are static fields, so the static Handler can
 * drive the one-second duration timer and the delayed button enabling.
 */
package be.mt.corelib.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.cherry.UserInfo;
import be.mt.cherry.UserService;
import be.mt.cherry.activities.CallSummaryActivity;
import be.mt.cherry.activities.MainActivity;
import be.mt.cherry.provisioning.HandoverNumbers;
import be.mt.cherry.servers.ServerManagerImpl;
import be.mt.cherry.settings.Settings;
import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.fragment.BlackScreenDialogFragment;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.model.CallData;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.MonitoringData;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.exception.MonitoringException;
import be.mt.corelib.service.CallService;
import be.mt.corelib.service.ConnectionService;
import be.mt.corelib.strategy.DialogStrategy;
import be.mt.corelib.strategy.InCallVqiStrategy;
import be.mt.corelib.strategy.SipErrorStrategy;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogFragmentUtil;
import be.mt.corelib.util.ImageUtils;
import be.mt.corelib.util.MultiThreadUriImageLoader;
import be.mt.corelib.util.NumberFormater;
import be.mt.corelib.view.HandoverButton;
import be.mt.corelib.view.VqiView;
import be.mt.corelib.widget.DialerView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.internal.telephony.ITelephony;
import com.bw.sip.NumberUtils;
import com.bw.sip.SipCode;
import com.bw.sip.SipCore;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.internal.ExceptionHandler;

/**
 * Implements DialerView.OnModifiedDialledNumber so that keys typed on the in-call dial pad are
 * sent as DTMF through the bound service.
 */
public class InCallActivity extends SherlockFragmentActivity implements DialerView.OnModifiedDialledNumber {

	public static final String EXTRA_CALL_OUTGOING_NUMBER = "be.mt.cherry.EXTRA_CALL_OUTGOING_NUMBER";
	public static final String EXTRA_CALL_INCOMING_NUMBER = "be.mt.cherry.EXTRA_CALL_INCOMING_NUMBER";
	public static final String EXTRA_RESUME_CALL = "be.mt.corelib.EXTRA_RESUME_CALL";

	/**
	 * These are the Handler message codes. UPDATE_TIMER reschedules itself every second, and the
	 * ENABLE_* codes are sent with a 2000 ms delay to re-enable a control after a state change.
	 */
	private static final int UPDATE_TIMER = 1;
	private static final int ENABLE_HOLD = 2;
	private static final int ENABLE_HANDOVER = 3;
	private static final int ENABLE_SPEAKER = 4;
	/**
	 * CALL_RECORD_PREFERENCE is the key of a boolean preference that records which name column
	 * call-log inserts must use. HTC_CACHED_NAME_FIELD is the column used while that preference is
	 * false, which is its default.
	 */
	private static final String CALL_RECORD_PREFERENCE = "HTC_CACHED_NAME";
	private static final String HTC_CACHED_NAME_FIELD = "cname";

	/**
	 * The views are static so that the static mHandler can reach them. Each new instance reassigns
	 * them in initUiViews.
	 */
	private static TextView mCallStatus;
	private static TextView mContactNameLabel;
	private static TextView mNumberLabel;
	private static TextView mNumberType;

	private static ImageButton mAcceptButton;

	private static ToggleButton mDialerButton;
	private static ToggleButton mMuteButton;
	private static ToggleButton mSpeakerButton;
	private static ToggleButton mHoldButton;
	private static HandoverButton mHandoverButton;

	private static ViewSwitcher mContentViewSwitcher;
	
	private static VqiView mVqiView;
	private static DialerView mDialer;

	private static ImageView mContactImage;

	private static TextView mCallDurationLabel;
	private Ringtone mRingtone;
	private Vibrator mVibrator;
	private AudioManager mAudioManager;

	/**
	 * These flags hold an accept or reject tap made before the incoming invite has arrived.
	 * onIncomingCall replays the tap once the invite comes in. mReceivedInvite also stops the
	 * 12-second request timeout from showing its dialog.
	 */
	private boolean mShouldAnswerInvite;
	private boolean mShouldRejectInvite;
	private boolean mReceivedInvite;
	/**
	 * This is kept so onDestroy can remove the pending timeout when the activity goes away before
	 * the 12 seconds have passed.
	 */
	private Runnable mRequestTimeoutRunnable;

	private static MultiThreadUriImageLoader mMultiThreadUriImageLoader;

	private TelephonyManager mTelephonyManager;

	private boolean mConfigFeatureHold;
	private boolean mConfigFeatureHandover;
	private boolean mConfigFeatureShowHandoverDialogWhenRed;
	private boolean mConfigFeatureCallRatingScreen;
	private boolean mConfigHasInCallVqi;
	private boolean mConfigSendMonitoringData;

	// 1 = incoming, 2 = outgoing
	private int mCallDirection;
	/**
	 * This is the audio stream the volume keys control: STREAM_VOICE_CALL once connected and
	 * STREAM_RING after a disconnect.
	 */
	private int mCurrentStream;

	/**
	 * This is the number shown and logged for the call. For an incoming call, onIncomingCall
	 * overwrites it with the number reported by the service.
	 */
	private static String mCallNumber;
	private static UserInfo mUserInfo;
	/**
	 * Because it is static, this can still hold the service from an earlier instance when init
	 * runs. The EXTRA_RESUME_CALL path reads it there before this instance has bound.
	 */
	private static CallService mCallServiceBinder;
	private EventBus mEventBus = EventBus.getDefault();

	/**
	 * This is set from bindService's return value and again in the connection callbacks.
	 * doUnbindCallService checks it so unbindService is only called after a successful bind.
	 */
	private boolean isServiceBound = false;

	private InCallVqiStrategy mInCallVqiStrategy;
	private DialogStrategy mDialogStrategy;

	/**
	 * This is created only when config_feature_send_monitoring_data is true.
	 * CollectAndSendMonitoringData, which only runs under the same flag, fills it in and reports
	 * it.
	 */
	private static MonitoringData mMonitoringData;

	/**
	 * This is the most recent SIP code received during the call. On disconnect it decides between
	 * the plain log-and-rate path and manageSipError.
	 */
	private SipCode lastSipCode = null;

	private Intent mConnectionServiceIntent;

	/**
	 * This becomes true only when the number is local and a SIM card is present. The delayed
	 * ENABLE_HANDOVER message copies it onto the handover button.
	 */
	private static boolean mShouldActivateHandover;

	private BlackScreenDialogFragment mDialogBlackScreen;

	private ProximityLockHelper mProximityLockHelper;

	/**
	 * This guards against a second call-log row when saveCallLogAndStartRatingScreen is reached
	 * more than once, for example from a dialog's OK button after a disconnect.
	 */
	private boolean isCallRecordAlreadyAdded = false;

	private boolean warningAlreadyShowing = false;

	/**
	 * This mirrors the "global.confirmHandover" preference, which defaults to true. When it is
	 * true, a handover goes through a confirmation dialog first.
	 */
	private boolean mPreferenceConfirmHandover;

	/**
	 * This bails out with finish() when the app is unprovisioned or there is no intent. Otherwise
	 * it makes sure a server list exists before calling init, then counts the call and holds the
	 * proximity wake lock until onDestroy.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onCreate");

		if (!CherryUtils.isApplicationProvisioned(this)) {
			DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "application is not provisioned !");
			finish();
		} else if (getIntent() == null) {
			DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "no data provided");
			finish();
		} else {

			// When the server manager is not sane, the loading layout is shown and the server list
			// is refreshed off the main thread. init then runs only if the refresh produced a sane
			// list; otherwise the activity finishes.
			final ServerManagerImpl mgr = new ServerManagerImpl(getApplicationContext());
			if (!mgr.isSane()) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						setContentView(R.layout.loadingactivity);
					}

					@Override
					protected Void doInBackground(Void... params) {
						mgr.updateServerList();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (!mgr.isSane()) {
							DebugLog.e("No spearservers found, stopping InCallActivity");
							finish();
						} else {
							init();
						}
					}

				}.execute();
			} else {
				init();
			}

			// The total-call counter is incremented here, before init has necessarily run or
			// failed. For example, a stored value of 4 becomes 5 even if the server refresh later
			// finishes the activity.
			int calls = PreferenceManager.getDefaultSharedPreferences(this).getInt(MonitoringData.PREF_CALL_COUNT_ALL,
					0);
			calls++;
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(MonitoringData.PREF_CALL_COUNT_ALL, calls).commit();

			// The lock is created and acquired here, not in init, so it is held even while the
			// server list is loading. onDestroy releases it only when it was created.
			final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mProximityLockHelper = new ProximityLockHelper(powerManager);
			mProximityLockHelper.initialize();
		}
	}

	/**
	 * This reads the intent to decide the call direction and number, loads the configuration flags
	 * and views, starts and binds CallService, and registers for sticky EventBus events. The
	 * binding triggers the actual call or registration in mConnection.
	 */
	private void init() {
		setContentView(R.layout.activity_incall);

		mCallNumber = getIntent().getStringExtra(InCallActivity.EXTRA_CALL_OUTGOING_NUMBER);

		// outgoing call
		mCallDirection = CallData.DIRECTION_OUTGOING;

		// Without an outgoing number the call is treated as incoming. That includes the
		// EXTRA_RESUME_CALL path, which takes its number from an already-started call on the
		// static binder. If no number is found in any of these places, the activity finishes.
		if (mCallNumber == null) {
			mCallNumber = getIntent().getStringExtra(InCallActivity.EXTRA_CALL_INCOMING_NUMBER);
			// incoming call
			mCallDirection = 1;
			if (mCallNumber == null) {
				if (getIntent().getBooleanExtra(InCallActivity.EXTRA_RESUME_CALL, false)) {
					if (mCallServiceBinder != null && mCallServiceBinder.isCallStarted()) {
						mCallNumber = mCallServiceBinder.getCallNumber();
					}
				}
				if (TextUtils.isEmpty(mCallNumber)) {
					DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "no number provided");
					finish();
					return;
				}
			}

			// These pending-tap flags are reset for each incoming setup. The timeout shows the
			// request-timeout dialog if no eCSIncoming event has arrived 12000 ms after init.
			mShouldRejectInvite = false;
			mShouldAnswerInvite = false;
			mReceivedInvite = false;

			mHandler.postDelayed(mRequestTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					if (!mReceivedInvite) {
						showRequestTimeoutDialog();
					}
				}

			}, 12000);
		}

		// Handover is allowed only when the number is local and the device has a SIM card. The
		// button itself is enabled 2000 ms after the call is confirmed.
		mShouldActivateHandover = NumberUtils.isLocalNumber(mCallNumber, this)
				&& CherryUtils.hasSimCard(getBaseContext());

		mConfigFeatureHold = getResources().getBoolean(R.bool.config_feature_hold);
		mConfigFeatureHandover = getResources().getBoolean(R.bool.config_feature_handover);
		mConfigFeatureShowHandoverDialogWhenRed = getResources().getBoolean(
				R.bool.config_feature_show_ho_dialog_red_vqi);
		mPreferenceConfirmHandover = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"global.confirmHandover", true);
		mConfigFeatureCallRatingScreen = getResources().getBoolean(R.bool.config_feature_callrating);
		mConfigHasInCallVqi = getResources().getBoolean(R.bool.config_feature_vqi_incall_visible);
		mMultiThreadUriImageLoader = new MultiThreadUriImageLoader(this.getContentResolver());

		mConfigSendMonitoringData = getResources().getBoolean(R.bool.config_feature_send_monitoring_data);

		mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		initUiViews();
		setupUiWithConfig();

		new LoadContactInfos().execute(mCallNumber);

		checkNetworkConnectionWithAPI();

		// The service is started and also bound, so it keeps running on its own after this
		// activity unbinds in onDestroy.
		startService(new Intent(this, CallService.class));
		doBindCallService();

		mDialogStrategy = ((BaseApplication) getApplication()).getDialogStrategy();
		mInCallVqiStrategy = ((BaseApplication) getApplication()).getInCallVqiStrategy();

		if (mConfigSendMonitoringData) {
			mMonitoringData = new MonitoringData(this, "fakeSipId");
		}

		// Sticky events left over from a previous call are removed first. Otherwise registerSticky
		// would immediately deliver a stale call state, quality level, SIP code or incoming-call
		// event to this new screen.
		mEventBus.removeStickyEvent(SipCore.EVoiceQualityLevel.class);
		mEventBus.removeStickyEvent(SipCore.ECallState.class);
		mEventBus.removeStickyEvent(SipCode.class);
		mEventBus.removeStickyEvent(CallService.EIncomingCall.class);
		mEventBus.registerSticky(this);

	}

	/**
	 * This restarts the duration timer when returning to a call that is already running, because
	 * onPause stops it. It also starts ConnectionService for as long as the screen is in the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onResume");

		if (mCallServiceBinder != null) {
			if (mCallServiceBinder.isCallStarted()) {
				mHandler.sendEmptyMessage(UPDATE_TIMER);
			}
		} else {
			DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "onResume()::No call service binder available yet !");
		}
		mConnectionServiceIntent = new Intent(getApplicationContext(), ConnectionService.class);
		startService(mConnectionServiceIntent);

	}

	/**
	 * This stops the timer ticks and the ConnectionService that onResume started.
	 * mConnectionServiceIntent is null only if onResume has never run.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onPause");
		mHandler.removeMessages(UPDATE_TIMER);

		if (mConnectionServiceIntent != null) {
			stopService(mConnectionServiceIntent);
		}
	}

	/**
	 * This tears down everything onCreate and init set up: the binding, the pending request
	 * timeout, the EventBus registration, the ringtone and vibration, the cell-location listener,
	 * the volume stream and the proximity wake lock. The null checks cover an activity that
	 * finished before init ran.
	 */
	@Override
	protected void onDestroy() {
		DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onDestroy");
		super.onDestroy();
		if (isServiceBound && mConnection != null)
			doUnbindCallService();
		mHandler.removeCallbacks(mRequestTimeoutRunnable);

		mEventBus.unregister(this);
		stopRingtone();
		if (mVibrator != null) {
			mVibrator.cancel();
		}

		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mHandoverCheckPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		if (mProximityLockHelper != null) {
			mProximityLockHelper.clear();
		}
	}

	/**
	 * Back moves the task to the background instead of finishing, so the call screen and its
	 * binding survive.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	/**
	 * This runs a background connectivity check. When there is no connection it offers to place
	 * the call through the phone's own calling. The try/catch covers a result that arrives after
	 * the activity can no longer show a dialog.
	 */
	private void checkNetworkConnectionWithAPI() {
		DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "checkNetworkConnectionWithAPI()");
		new NetworkCheckTask(getApplicationContext(), new NetworkCheckTask.NetworkCheckListener() {

			@Override
			public void onResult(boolean hasNetworkConnection) {
				if (!hasNetworkConnection) {
					DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "!hasNetworkConnection");
					try {
						showWarning();
					} catch (Exception e) {
						DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "!hasNetworkConnection --> Activity gone");
					}
				} else {
					DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "hasNetworkConnection");
				}

			}
		}).execute();
	}

	/**
	 * This shows a dialog that cannot be cancelled. Both buttons hang up the VoIP call and finish.
	 * OK also hands the number over to the phone's native calling.
	 */
	public void showWarning() {
		DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "showWarning()");

		final CherryDialogFragment d = DialogFragmentUtil.createCherryDialog(
				getString(R.string.no_connection_dialog_could_not_call),
				getString(R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app));
		d.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (d != null)
					d.dismissAllowingStateLoss();
				if (mCallServiceBinder != null) {
					mCallServiceBinder.hangup();
				}
				finish();
			}
		});

		d.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (d != null)
					d.dismissAllowingStateLoss();
				if (mCallServiceBinder != null) {
					mCallServiceBinder.hangup();
				}
				// When the number is exactly "112", it goes to useNativeDialer. Any other number
				// is sent as an ACTION_CALL tel: intent in a new task, flagged with the
				// EXTRA_PROCESSED_BY_CHERRY extra set to true.
				if (mCallNumber.equals("112")) {
					useNativeDialer(mCallNumber);
					finish();
				} else {
					Intent i = new Intent(Intent.ACTION_CALL);
					i.putExtra("be.mt.cherry.EXTRA_PROCESSED_BY_CHERRY", true);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setData(Uri.parse("tel:" + Uri.encode(mCallNumber)));
					startActivity(i);
					finish();
				}
			}

		});
		d.setCancelable(false);
		d.show(getSupportFragmentManager(), "FRAGMENT_WARNING_DIALOG");

	}

	private void useNativeDialer(String number) {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Reflection reaches the non-public getITelephony. On any failure the dialer is opened
			// with the number instead.
			Method m = tm.getClass().getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony tmControl = (ITelephony) m.invoke(tm);
			tmControl.dial(number);
		} catch (Exception e) {
			e.printStackTrace();
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
		}

	}

	/**
	 * bindService's result is stored right away. onServiceConnected sets the flag again when the
	 * connection actually arrives.
	 */
	private void doBindCallService() {
		DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "doBindCallService");
		isServiceBound = bindService(new Intent(this, CallService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindCallService() {
		DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "unbindService");
		if (isServiceBound)
			unbindService(mConnection);
	}

	/**
	 * Once connected, the binder is stored in the static field. An outgoing call that has not
	 * started yet is placed now. An incoming call registers with the service and then waits for
	 * eCSIncoming.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "onServiceConnected()");

			isServiceBound = true;

			mCallServiceBinder = ((CallService.LocalBinder) service).getService();

			if (mCallServiceBinder != null) {
				// outgoing call
				if (mCallDirection == CallData.DIRECTION_OUTGOING) {
					// A call that has already started, for example when the screen is recreated,
					// is not dialled again.
					if (!(mCallServiceBinder.isCallStarted())) {
						DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "call(" + mCallNumber + ")");
						mCallServiceBinder.call(mCallNumber);
						// The microphone gain comes from the "callsettings.txleveladjust"
						// preference and defaults to 1.5.
						mCallServiceBinder.setMicrophoneLevel(Global.getPrefs(InCallActivity.this).getFloat(
								"callsettings.txleveladjust", 1.5f));
					} else {
						DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "Resume ongoing call");
					}
				} else {
					DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "onServiceConnected()::register()");
					mCallServiceBinder.register();
				}
			} else {
				DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onServiceConnected()::No call service binder available yet !");
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "onServiceDisconnected()");
			// Clearing the static binder makes every handler below fall back to its "no binder"
			// branch until the next connection.
			isServiceBound = false;
			mCallServiceBinder = null;
		}
	};

	/**
	 * This binds the static view fields and fills in placeholder texts. LoadContactInfos replaces
	 * them later. Dialer and mute start disabled until the call is connected.
	 */
	private void initUiViews() {

		mContactNameLabel = (TextView) findViewById(R.id.name);
		mContactNameLabel.setText(R.string.unknown);

		mNumberLabel = (TextView) findViewById(R.id.number);
		
		// Only numbers longer than six characters are formatted. For example, a seven-digit number
		// goes through NumberFormater, while "1234" is shown as is.
		mNumberLabel.setText(mCallNumber.length() > 6 ? NumberFormater.formatForDisplay(mCallNumber, this) : mCallNumber);

		mNumberType = (TextView) findViewById(R.id.number_type);
		mNumberType.setText(R.string.unknown);

		mCallDurationLabel = (TextView) findViewById(R.id.connectiontimer);

		mContentViewSwitcher = (ViewSwitcher) findViewById(R.id.contentViewSwitcher);

		mDialerButton = (ToggleButton) findViewById(R.id.dialer_button);
		mMuteButton = (ToggleButton) findViewById(R.id.mute_button);
		mHandoverButton = (HandoverButton) findViewById(R.id.handover_button);
		mSpeakerButton = (ToggleButton) findViewById(R.id.speaker_button);
		mHoldButton = (ToggleButton) findViewById(R.id.hold_button);

		mVqiView = (VqiView) findViewById(R.id.vqi_container);
		if (mConfigHasInCallVqi && mVqiView != null) {
			mVqiView.setState(VqiView.State.VQI_PENDING);
		} else {
			mVqiView.setVisibility(View.GONE);
		}

		mContactImage = (ImageView) findViewById(R.id.contact_picture);

		mDialer = (DialerView) findViewById(R.id.dialerView);
		mDialer.setOnModifiedDialledNumber(this);

		mAcceptButton = (ImageButton) findViewById(R.id.accept);
		// only shown for incoming calls
		mAcceptButton.setVisibility(mCallDirection == 1 ? View.VISIBLE : View.GONE);

		mCallStatus = (TextView) findViewById(R.id.status);
		// Only dialer and mute are switched here. Hold, handover and speaker have their own
		// enabling rules in checkHoldButtonState and the Handler.
		enableControlButtons(false);
	}

	private void setupUiWithConfig() {
		if (!mConfigFeatureHandover) {
			mHandoverButton.setVisibility(View.GONE);
		} else {
			// Re-check handover availability whenever the cell location changes
			mTelephonyManager.listen(mHandoverCheckPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
		}

		if (!mConfigFeatureHold) {
			mHoldButton.setVisibility(View.GONE);
		}
	}

	private void enableControlButtons(boolean enable) {
		mDialerButton.setEnabled(enable);
		mMuteButton.setEnabled(enable);
	}

	/**
	 * The status text goes to the status label when that label is visible. Otherwise it goes into
	 * the duration label, where the next timer tick overwrites it.
	 */
	private void updateStatusMessage(int messageId) {
		if (mCallStatus.getVisibility() == View.VISIBLE) {
			mCallStatus.setText(messageId);
		} else {
			mCallDurationLabel.setText(messageId);
		}
	}

	/**
	 * This handler runs on the main thread and works only through the static fields. All delayed
	 * button changes and the timer loop pass through it.
	 */
	private static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TIMER: {
				// The next tick is queued even when there is no binder. onPause, onCallHangup and
				// the CALLEE_HANGUP branch of manageSipError stop the loop by removing
				// UPDATE_TIMER. For example, a duration of 75 is shown as 01:15.
				Message message = obtainMessage(UPDATE_TIMER);
				if (mCallServiceBinder != null) {
					mCallDurationLabel.setText(DateUtils.formatElapsedTime(mCallServiceBinder.getCallDuration()));
				} else {
					DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "UPDATE_TIMER::No call service binder available yet !");
					mHandler.removeMessages(UPDATE_TIMER);
				}
				sendMessageDelayed(message, 1000L);
				break;
			}
			// This message is sent 2000 ms after eCSConfirmed. It makes hold usable again,
			// unchecked.
			case ENABLE_HOLD: {
				mHoldButton.setEnabled(true);
				mHoldButton.setChecked(false);
				break;
			}
			// This message is sent 2000 ms after eCSConfirmed when handover is configured. It
			// enables the button only if the number is local and a SIM card is present.
			case ENABLE_HANDOVER: {
				mHandoverButton.setEnabled(mShouldActivateHandover);
				break;
			}
			// This message ends the two-second lock that onSpeakerClicked places on the speaker
			// button after switching the speaker off.
			case ENABLE_SPEAKER: {
				DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "mSpeakerButton --> Set enabled to true");
				mSpeakerButton.setEnabled(true);
				break;
			}
			}
		}
	};

	/**
	 * For an incoming call that has not started yet, this refuses the call; otherwise it hangs up.
	 * Before the binder connects, a reject tap made before the invite is remembered for
	 * onIncomingCall.
	 */
	public void onRejectCallClicked(View v) {
		DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "onRejectCallClicked");

		if (mCallServiceBinder != null) {
			// incoming call
			if (mCallDirection == 1) {
				if (mCallServiceBinder.isCallStarted()) {
					mCallServiceBinder.hangup();
				} else {
					mCallServiceBinder.refuse();
				}
			} else {
				mCallServiceBinder.hangup();
			}
		} else {
			if(!mReceivedInvite){
				mShouldRejectInvite = true;
			}
			DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onRejectCallClicked()::No call service binder available yet !");
		}
	}

	/**
	 * The accept button is hidden at once. The ringtone is stopped only when accept actually
	 * reaches the service; an early tap is replayed by onIncomingCall.
	 */
	public void onAcceptCallClicked(View v) {
		mAcceptButton.setVisibility(View.GONE);
		
		if (mCallServiceBinder != null) {
			mCallServiceBinder.accept();
			stopRingtone(); 
		} else {
			if(!mReceivedInvite){
				mShouldAnswerInvite = true;
			}
			DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onAcceptCallClicked()::No call service binder available yet !");
		}
	}

	/**
	 * The checked state of the toggle picks the child of the view switcher: 1 shows the dial pad
	 * and 0 shows the other content.
	 */
	public void onDialPadClicked(View v) {
		mContentViewSwitcher.setDisplayedChild(((ToggleButton) v).isChecked() ? 1 : 0);
		if (mDialer.hasHardwareKeyboard()) {
			mDialer.requestFocusForHardwareKeyboard();
		}
	}

	/**
	 * The button's checked state follows the service's mute state, not the toggle's own click
	 * state.
	 */
	public void onMuteClicked(View v) {
		if (mCallServiceBinder != null) {
			if (mCallServiceBinder.isMute()) {
				mCallServiceBinder.unmute();
				mMuteButton.setChecked(false);
			} else {
				mCallServiceBinder.mute();
				mMuteButton.setChecked(true);
			}
		} else {
			DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onMuteClicked()::No call service binder available yet !");
		}
	}

	/**
	 * This only asks the service to hold or unhold. The button state is updated later from the
	 * eCSHolding, eCSHold and eCSUnholding events in checkHoldButtonState.
	 */
	public void onHoldClicked(View v) {
		if (mCallServiceBinder != null) {
			if (mCallServiceBinder.isOnHold()) {
				DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "unhold()");
				mCallServiceBinder.unHold();
			} else {
				DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "hold()");
				mCallServiceBinder.hold();
			}
		} else {
			DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onHoldClicked()::No call service binder available yet !");
		}
	}

	/**
	 * The checked state is taken from the result of toggleSpeaker. After switching the speaker
	 * off, the button is disabled and re-enabled 2000 ms later by ENABLE_SPEAKER.
	 */
	public void onSpeakerClicked(View v) {
		if (mCallServiceBinder != null) {
			mSpeakerButton.setChecked(mCallServiceBinder.toggleSpeaker());
			if (!mSpeakerButton.isChecked()) {
				DebugLog.i(DebugLog.CATEGORY_CALLSERVICE, "!mSpeakerButton.isChecked() --> Set enabled to false");
				this.mSpeakerButton.setEnabled(false);
				mHandler.sendEmptyMessageDelayed(ENABLE_SPEAKER, 2000);
			}
		} else {
			DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY,
					"onSpeakerClicked()::No call service binder available yet, remembering toggle!");

		}
	}

	/**
	 * When confirmation is on, the dialog's confirm button performs the handover. Otherwise the
	 * handover is requested directly. Nothing happens when the handover feature is off.
	 */
	public void onHandoverClicked(View v) {
		if (mConfigFeatureHandover) {
			v.clearAnimation();

			if (mPreferenceConfirmHandover) {
				showHandoverConfirmationDialog(true);
			} else {
				if (mCallServiceBinder != null) {
					DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "Stream: " + getVolumeControlStream());
					mCallServiceBinder.handover();
				} else {
					DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onSpeakerClicked()::No call service binder available yet !");
				}
			}
		}
	}

	@Override
	public void onModifiedDialledNumber(String dialledNumber, String addedCharacter) {
		if (addedCharacter != null) {
			mDialer.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (mCallServiceBinder != null) {
				mCallServiceBinder.dtmf(addedCharacter.charAt(0));
			} else {
				DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "onModifiedDialledNumber()::No call service binder available yet !");
			}
		}
	}

	/**
	 * This maps every call state to a status text or a handler. checkHoldButtonState then runs for
	 * each event, whichever branch was taken.
	 */
	public void onEventMainThread(SipCore.ECallState event) {
		DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "onEventMainThread: " + event);
		switch (event) {
		case eCSCalling:
			updateStatusMessage(R.string.incallactivity_call_status_calling);
			break;
		case eCSHangup:
			onCallHangup();
			break;
		case eCSIncoming:
			onIncomingCall();
			break;
		case eCSEarly:
			updateStatusMessage(R.string.incallactivity_call_status_ringing);
			break;
		case eCSConnecting:
			updateStatusMessage(R.string.incallactivity_call_status_connecting);
			break;
		case eCSConfirmed:
			onCallConnected();

			// The connected-call counter is kept in the same preferences as the total counter
			// incremented in onCreate.
			int calls = PreferenceManager.getDefaultSharedPreferences(this).getInt(
					MonitoringData.PREF_CALL_COUNT_CONNECTED, 0);
			calls++;
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putInt(MonitoringData.PREF_CALL_COUNT_CONNECTED, calls).commit();

			if (mConfigFeatureHandover) {
				// Activate handover button delayed to ensure
				// the phone is really connected
				mHandler.sendEmptyMessageDelayed(ENABLE_HANDOVER, 2000);
			}
			break;
		case eCSHolding:
			updateStatusMessage(R.string.incallactivity_call_status_holding);
			if (mConfigHasInCallVqi && mVqiView != null) {
				mVqiView.setState(VqiView.State.VQI_PENDING);
			}
			break;
		case eCSHold:
			updateStatusMessage(R.string.incallactivity_call_status_hold);
			break;
		case eCSUnholding:
			updateStatusMessage(R.string.incallactivity_call_status_unholding);
			break;
		case eCSDisconnected:

			// Without a binder there is no call summary to record, so the activity only finishes.
			if (mCallServiceBinder != null) {
				onCallDisconnected();
			} else {
				DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "eCSDisconnected::No call service binder available yet !");
				finish();
			}

			// After the call ends, the volume keys control the ring stream again.
			mCurrentStream = AudioManager.STREAM_RING;
			setVolumeControlStream(mCurrentStream);
			break;
		case eCSHandoverDone:
			updateStatusMessage(R.string.incallactivity_call_status_handover_done);
			// After a handover, the VoIP leg is hung up 10000 ms later if a binder is still
			// present at that point.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mCallServiceBinder != null) {
						mCallServiceBinder.hangup();
					}
				}
			}, 10000);
			break;
		}
		checkHoldButtonState(event);
	}

	/**
	 * An uninitialized call manager shows a non-cancelable error dialog. The activity is not
	 * finished here.
	 */
	public void onEventMainThread(SipCore.ECallManagerState event) {
		DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "onEventMainThread: " + event);
		if (event == SipCore.ECallManagerState.eSSUninitialized) {

			CherryDialogFragment mDialog = DialogFragmentUtil.createCherryOkDialog(this, getString(R.string.dialog_error_title),
					getString(R.string.sip_status_unknown_error));
			mDialog.setCancelable(false);
			mDialog.show(getSupportFragmentManager(), "FRAGMENT_UNKNOWN_WARNING_DIALOG");
		}
	}

	/**
	 * A new incoming call while this one is active puts this call on hold, by going through the
	 * same path as a tap on the hold button.
	 */
	public void onEventMainThread(CallService.EIncomingCall event) {
		if (mCallServiceBinder != null && !mCallServiceBinder.isOnHold()) {
			onHoldClicked(null);
		}
		
	}

	/**
	 * This runs only when the hold feature is on. Hold stays locked while holding, handover is
	 * disabled while held or holding, and any state not listed unchecks hold.
	 */
	private void checkHoldButtonState(SipCore.ECallState event) {
		if (mConfigFeatureHold) {
			switch (event) {
			case eCSConfirmed:
				mHandler.sendEmptyMessageDelayed(ENABLE_HOLD, 2000);
				break;
			case eCSHolding:
				mHoldButton.setEnabled(false);
				mHoldButton.setChecked(true);
				mHandoverButton.setEnabled(false);
				break;
			case eCSHold:
				mHoldButton.setEnabled(true);
				mHoldButton.setChecked(true);
				mHandoverButton.setEnabled(false);
				break;
			case eCSUnholding:
				mHoldButton.setChecked(false);
				mHoldButton.setEnabled(true);
				mHandoverButton.setEnabled(true);
				break;
			default:
				mHoldButton.setChecked(false);
				break;
			}
		}
	}

	/**
	 * The code is only stored here. It is acted on when the call disconnects.
	 */
	public void onEventMainThread(SipCode code) {
		DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "Sip error: " + code.getCode() + ":" + code.getMessage());
		lastSipCode = code;
	}

	/**
	 * This classifies the stored SIP code and records it in BaseApplication.mLastSipCodes. The
	 * dialog or path shown depends on the type. Codes with no type listed here, and calls with no
	 * stored code, go straight to logging and rating.
	 */
	private void manageSipError() {
		if (lastSipCode != null) {
			BaseApplication application = BaseApplication.getInstance(getApplicationContext());
			SipErrorStrategy.ErrorType errorType = application.getSipErrorStrategy().getErrorType(getApplicationContext(),
					lastSipCode.getCode());

			// For example, code 408 with message "Request Timeout", classified as TIMEOUT, is
			// recorded as "408 Request Timeout (TIMEOUT)".
			String errorCode = lastSipCode.getCode() + " " + lastSipCode.getMessage() + " (" + errorType + ")";

			BaseApplication.mLastSipCodes.add(errorCode);

			DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "Last Sip Error: " + errorCode);

			// All five general error types share showSipErrorDialog, whose OK button leads back to
			// saveCallLogAndStartRatingScreen.
			switch (errorType) {
			case GLOBAL:
				showSipErrorDialog(lastSipCode, errorType);
				break;
			case CLIENT:
				showSipErrorDialog(lastSipCode, errorType);
				break;
			case SERVER:
				showSipErrorDialog(lastSipCode, errorType);
				break;
			case TIMEOUT:
				showSipErrorDialog(lastSipCode, errorType);
				break;
			case ERROR:
				showSipErrorDialog(lastSipCode, errorType);
				break;
			// These three types leave through MainActivity or provisioning reset instead of the
			// rating path, so for them no call-log row is written in this class.
			case USER_SUSPENDED:
				showSuspendedDialog(lastSipCode, getString(R.string.c8_5_dialog_usersuspended_title));
				break;
			case NOT_VERIFIED:
				showNotVerifiedDialog(lastSipCode, getString(R.string.c8_2_dialog_wificallfailed_title));
				break;
			case UNAUTHORIZED:
				showUnauthorizedDialog(lastSipCode, getString(R.string.dialog_unauthorized_title));
				break;
			// The timer is stopped before the dialog, so the duration label keeps its last value
			// while the callee-hangup dialog is shown.
			case CALLEE_HANGUP:
				mHandler.removeMessages(UPDATE_TIMER);
				calleeHangup();
				break;
			case MAX_CALL_DURATION_REACHED:
				showMaxCallDurationReachedDialog();
				break;
			default:
				saveCallLogAndStartRatingScreen();
				break;
			}
		} else {
			saveCallLogAndStartRatingScreen();
		}
	}

	/**
	 * This updates the quality indicator and, when configured, the handover button. A red level
	 * triggers the handover prompt or a direct handover for a started call. Every other case
	 * dismisses the dialogs the user did not request.
	 */
	public void onEventMainThread(SipCore.EVoiceQualityLevel event) {
		DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "VQC: " + event);

		if (mConfigHasInCallVqi && mVqiView != null) {
			mInCallVqiStrategy.update(event, true, mVqiView, mConfigFeatureHandover ? mHandoverButton : null);
		}

		// A red level with this config off also reaches dismissNonRequestedDialog, because that is
		// the else branch of the combined condition.
		if (event == SipCore.EVoiceQualityLevel.eVQRed && mConfigFeatureShowHandoverDialogWhenRed) {
			if (mConfigFeatureHandover && mCallServiceBinder != null) {
				if (mCallServiceBinder.isCallStarted()) {
					if (mPreferenceConfirmHandover) {
						showHandoverConfirmationDialog(false);
					} else {
						mCallServiceBinder.handover();
					}
				}
			}
		} else {
			mDialogStrategy.dismissNonRequestedDialog();
		}
	}

	/**
	 * This switches the volume keys to the voice-call stream, unlocks dialer and mute, and starts
	 * the one-second duration timer.
	 */
	private void onCallConnected() {
		updateStatusMessage(R.string.incallactivity_call_status_connected);

		// Switch to the voice call stream and enable the control buttons
		mCurrentStream = AudioManager.STREAM_VOICE_CALL;

		setVolumeControlStream(mCurrentStream);

		enableControlButtons(true);
		mHandler.sendEmptyMessage(UPDATE_TIMER);
	}

	/**
	 * This marks the invite as received, which disarms the 12-second timeout. It reloads the
	 * contact for the number the service reports, then replays an early accept or reject tap, or
	 * rings if there was none.
	 */
	private void onIncomingCall() {
		updateStatusMessage(R.string.incallactivity_call_status_incoming_call);
		mReceivedInvite = true;
		// Get user number from CallService and load user info
		// from DB if available
		if (mCallServiceBinder != null) {
			String number = mCallServiceBinder.getCallNumber();
			if (number != null) {
				// The service's number replaces mCallNumber, so the call log and labels use the
				// number actually received.
				mCallServiceBinder.setCallData(number, 5);
				
				mCallNumber = number;
				new LoadContactInfos().execute(mCallNumber);
			}
		}

		if (this.mShouldAnswerInvite) {
			onAcceptCallClicked(null);
		} else if (this.mShouldRejectInvite) {
			onRejectCallClicked(null);
		} else {
			startRingtone();
		}
	}

	/**
	 * The call-ending state locks every in-call control and stops the timer. The disconnect event
	 * that follows does the logging.
	 */
	private void onCallHangup() {
		updateStatusMessage(R.string.incallactivity_call_status_hangup);
		mHoldButton.setEnabled(false);
		mHandoverButton.setEnabled(false);
		if (mConfigHasInCallVqi && mVqiView != null) {
			mVqiView.setState(VqiView.State.VQI_PENDING);
		}
		enableControlButtons(false);
		mHandler.removeMessages(UPDATE_TIMER);
	}

	/**
	 * This is only called with a non-null binder, which both setCallEnded here and the logging
	 * path need.
	 */
	private void onCallDisconnected() {
		updateStatusMessage(R.string.incallactivity_call_status_disconnected);
		mCallServiceBinder.setCallEnded();

		if (lastSipCode == null) {
			DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "saveCallLogAndStartRatingScreen()");
			saveCallLogAndStartRatingScreen();

		} else {
			DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "manageSipError()");
			manageSipError();
		}

	}

	/**
	 * The summary is sent on a background task when both the binder and the summary exist. The
	 * activity finishes in every case.
	 */
	private void sendCallSummaryToServer(final CallSummary summary) {
		if (mCallServiceBinder != null) {
			if (summary != null) {
				DebugLog.d(DebugLog.CATEGORY_CALLACTIVITY, "Sending callsummary to server: " + summary.toString());
				AsyncTask<Void, Void, Void> bgTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						BaseApplication.App.CallSummaryManager.sendCallSummary(summary);
						return null;
					}
				};
				bgTask.execute();
			}
		} else {
			DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "sendCallSummaryToServer()::No call service binder available yet !");
		}

		finish();
	}

	private void calleeHangup() {
		showCalleeHangupDialog();
	}

	/**
	 * This reads the summary and duration from the binder, so the binder must be non-null. It
	 * writes the call-log row at most once, optionally reports monitoring data, and then goes to
	 * the rating screen or sends the summary.
	 */
	private void saveCallLogAndStartRatingScreen() {

		CallSummary summary = mCallServiceBinder.getCallSummary(getApplicationContext());

		if (mConfigSendMonitoringData && summary != null)
			new CollectAndSendMonitoringData().execute(summary.getSipCallId());

		if (summary != null) {
			DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "addCallRecord");
			// For example, reaching this method from both a timeout dialog and a disconnect still
			// adds only one row.
			if (!isCallRecordAlreadyAdded) {
				addCallRecord(getApplicationContext(), mCallNumber, mCallServiceBinder.getCallDuration(),
						summary.isIncoming() ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
				isCallRecordAlreadyAdded = true;
			}
		} else {
			DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "no call summary");
		}

		DebugLog.i(DebugLog.LogCategory.CallActivity,
				"CallDuration: " + mCallServiceBinder.getCallDuration() + " config: "
						+ getResources().getInteger(R.integer.config_time_before_rating_screen));
		// The duration is compared with config_time_before_rating_screen directly. With a config
		// of 10, a 10-second call only sends its summary, while an 11-second call can show the rating
		// screen if the preference allows.
		if (mCallServiceBinder.getCallDuration() > getResources().getInteger(R.integer.config_time_before_rating_screen)
				&&

				PreferenceManager.getDefaultSharedPreferences(this).getBoolean("integration.showcallrating", true)) {

			startRatingScreen(summary);
		} else {
			sendCallSummaryToServer(summary);
		}
	}

	/**
	 * This opens CallSummaryActivity only when both the resource flag and the user setting allow
	 * it, and finishes either way. When they do not, it falls back to sending the summary.
	 */
	private void startRatingScreen(CallSummary summary) {

		if (mConfigFeatureCallRatingScreen && Settings.get(this).isCallRatingEnabled()) {
			if (mCallServiceBinder != null) {
				Intent intent = new Intent(this, CallSummaryActivity.class);
				intent.putExtra("CallSummaryActivity.EXTRA_CALL", summary);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "startRatingScreen()::No call service binder available yet !");
			}

			finish();
		} else {
			sendCallSummaryToServer(summary);
		}
	}

	/**
	 * Invalid numbers are skipped. The first insert uses the name column chosen by the stored
	 * preference. If it throws, the preference is switched to the default column, so later calls
	 * use that column from the start, and the insert is retried once.
	 */
	private void addCallRecord(Context context, String number, long duration, int type) {

		if (NumberFormater.isValid(number)) {

			// For example, "441234567" is logged as "00441234567". Other numbers are logged as
			// given.
			if (number.startsWith("44")) {
				number = "00" + number;
			}
			try {
				DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "Uri: "
						+ context.getContentResolver().insert(
								CallLog.Calls.CONTENT_URI,
								createCallRecord(number, duration, type, useDefaultNameColumn(context))));

			} catch (Exception e) {
				// try again with the default name column
				storeNameColumn(context, true);
				DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "Second try, first insert call record failed! Uri: "
						+ context.getContentResolver().insert(CallLog.Calls.CONTENT_URI,
								createCallRecord(number, duration, type, true)));
			}
		}
	}

	/**
	 * This builds one call-log row. The start time is derived from the duration: a 90-second call
	 * is stamped 90000 ms before now. The contact name is added only for a matched contact (id not
	 * -1), in whichever column the flag selects.
	 */
	private ContentValues createCallRecord(String number, long duration, int type, boolean defaultNameColumn) {
		final ContentValues values = new ContentValues();
		// A number of exactly "0" is stored as "-1".
		if (number.equals("0")) {
			values.put(CallLog.Calls.NUMBER, "-1");
		} else {
			values.put(CallLog.Calls.NUMBER, number);
		}
		// Calculate call beginning via call duration
		values.put(CallLog.Calls.DATE, System.currentTimeMillis() - (duration * 1000));
		values.put(CallLog.Calls.DURATION, duration);
		values.put(CallLog.Calls.TYPE, type);

		if (mUserInfo != null && mUserInfo.id != -1L && defaultNameColumn) {
			values.put(CallLog.Calls.CACHED_NAME, mUserInfo.name);
		}
		if (mUserInfo != null && mUserInfo.id != -1L && !defaultNameColumn) {
			values.put(HTC_CACHED_NAME_FIELD, mUserInfo.name);
		}

		DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "Add to CallLog: " + values);
		return values;
	}

	/**
	 * This saves the column choice read by useDefaultNameColumn. It is written only after a failed
	 * insert.
	 */
	public void storeNameColumn(Context context, boolean defaultNameColumn) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(CALL_RECORD_PREFERENCE, defaultNameColumn);
		editor.commit();
	}

	/**
	 * This defaults to false, so the first insert on a device uses HTC_CACHED_NAME_FIELD rather
	 * than CallLog.Calls.CACHED_NAME.
	 */
	public boolean useDefaultNameColumn(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CALL_RECORD_PREFERENCE, false);
	}

	/**
	 * Like the SIP error and timeout dialogs, the OK button here dismisses the dialog and then
	 * runs the logging and rating path.
	 */
	private void showCalleeHangupDialog() {
		mDialogStrategy.showCalleeHangupDialog(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogStrategy.dismissAllowingStateLoss();
				saveCallLogAndStartRatingScreen();
			}
		});
	}

	private void showMaxCallDurationReachedDialog() {
		DebugLog.i(DebugLog.CATEGORY_CALLACTIVITY, "MAX_CALL_LENGTH_REACHED");
		mDialogStrategy.showMaxCallDurationReachedDialog(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogStrategy.dismissAllowingStateLoss();
				saveCallLogAndStartRatingScreen();
			}
		});
	}

	/**
	 * This reuses the strategy's not-verified dialog with the suspended title. OK opens
	 * MainActivity and adds the logout extra only when config_feature_logout_on_user_suspended is
	 * true.
	 */
	protected void showSuspendedDialog(SipCode code, String title) {

		mDialogStrategy.showNotVerifiedDialog(this, code, title, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogStrategy.dismissAllowingStateLoss();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				Resources res = getResources();
				if (res.getBoolean(R.bool.config_feature_logout_on_user_suspended)) {
					i.putExtra("extra_logout", true);
				}
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * OK always opens MainActivity with the logout extra and finishes, without writing a call-log
	 * row.
	 */
	protected void showNotVerifiedDialog(SipCode code, String title) {

		mDialogStrategy.showNotVerifiedDialog(this, code, title, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogStrategy.dismissAllowingStateLoss();
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				i.putExtra("extra_logout", true);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * The service is told the call is no longer running as soon as the dialog is shown. Logging
	 * waits for the OK button.
	 */
	private void showSipErrorDialog(SipCode code, SipErrorStrategy.ErrorType errorType) {
		mDialogStrategy.showSipErrorDialog(this, code, errorType, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogStrategy.dismissAllowingStateLoss();
				saveCallLogAndStartRatingScreen();
			}
		});
		mCallServiceBinder.setIsCallRunning(false);
	}

	/**
	 * This is shown when no invite arrived within 12000 ms of init. OK goes to logging and rating,
	 * which reads from the binder.
	 */
	private void showRequestTimeoutDialog() {
		mDialogStrategy.showRequestTimeoutDialog(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogStrategy.dismissAllowingStateLoss();
				saveCallLogAndStartRatingScreen();
			}
		});
	}

	/**
	 * isUserRequest is true for a tap on the handover button and false for a prompt raised by a
	 * red quality level. The checkbox listener saves "global.confirmHandover" and updates the
	 * field, so the next handover follows the new choice at once.
	 */
	private void showHandoverConfirmationDialog(boolean isUserRequest) {
		mDialogStrategy.showHandoverConfirmationDialog(this, isUserRequest, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCallServiceBinder != null) {
					mCallServiceBinder.handover();
				} else {
					DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY,
							"showHandoverConfirmationDialogWithSwitch()::No call service binder available yet !");
				}
				mDialogStrategy.dismissAllowingStateLoss();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogStrategy.dismissAllowingStateLoss();
			}
		}, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("global.confirmHandover", isChecked);
				mPreferenceConfirmHandover = isChecked;
				editor.commit();
			}
		});
	}

	/**
	 * This also uses the not-verified dialog. OK starts the intent returned by the provisioning
	 * reset, with the subscriber_user_disabled extra, and finishes.
	 */
	private void showUnauthorizedDialog(SipCode code, String title) {
		mDialogStrategy.showNotVerifiedDialog(this, code, title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialogStrategy.dismissAllowingStateLoss();
				ProvisioningManager manager = BaseApplication.getProvisioningManager();
				Intent intent = manager.reset();
				intent.putExtra("subscriber_user_disabled", true);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * The ringtone is built once per ring, from the ringtone in Settings or from the system
	 * default when none is set. Vibration starts only in vibrate mode. Any failure is logged, and
	 * the call continues without ringing.
	 */
	private void startRingtone() {
		try {
			if (mRingtone == null) {
				String ringtonePath = Settings.get(this).getRingtone();
				Uri ringtoneUri;
				if (ringtonePath == null) {
					ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				} else {
					ringtoneUri = Uri.parse(ringtonePath);
				}
				mRingtone = RingtoneManager.getRingtone(this, ringtoneUri);
			}
			if (mRingtone != null) {

				mRingtone.play();
			}

			if (mAudioManager != null && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				// The pattern means: wait 1000 ms, vibrate 500 ms. A repeat index of 0 loops it
				// until stopRingtone or onDestroy cancels the vibrator.
				long[] pattern = { 1000, 500 };

				mVibrator.vibrate(pattern, 0);
			}
		} catch (Exception e) {
			DebugLog.e("failed starting ringtone", e);
		}
	}

	/**
	 * The finally block clears the ringtone so the next startRingtone builds a fresh one, and
	 * cancels vibration even when stop throws.
	 */
	private void stopRingtone() {
		try {
			if (mRingtone != null) {
				mRingtone.stop();
			}
		} catch (Exception e) {
			DebugLog.e("failed starting ringtone", e);
		} finally {
			mRingtone = null;
			if (mVibrator != null) {
				mVibrator.cancel();
			}
		}
	}

	/**
	 * This enables handover only when the HandoverNumbers provider has at least one row for the
	 * current network's country code. It returns false when the operator string is shorter than
	 * three characters or the query returns null. Its result overrides the button state set by
	 * ENABLE_HANDOVER.
	 */
	private class CheckHandoverCompatibilityTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean enabled = false;
			String networkOp = mTelephonyManager.getNetworkOperator();

			if (networkOp != null && networkOp.length() >= 3) {
				// the first three digits are the mobile country code
				networkOp = networkOp.substring(0, 3);

				Cursor handoverNumbers = null;
				Uri uri = HandoverNumbers.getContentUri(InCallActivity.this.getApplicationContext());
				handoverNumbers = InCallActivity.this
						.getApplicationContext()
						.getContentResolver()
						.query(uri, null, "mcc = ? ", new String[] { networkOp }, null);
				// The cursor is used only for its row count and is closed right after.
				if (handoverNumbers != null) {
					if (handoverNumbers.getCount() > 0) {
						enabled = true;
					} else {
						enabled = false;
					}
					handoverNumbers.close();
				}
			}
			return enabled;
		}

		/**
		 * The result is applied only while the handover feature is configured, so it never enables
		 * a button that setupUiWithConfig hid.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (mConfigFeatureHandover) {
				mHandoverButton.setEnabled(result.booleanValue());
			}
		}
	}

	/**
	 * This is registered in setupUiWithConfig only when handover is configured, and removed in
	 * onDestroy. A check runs on a cell change only while roaming; otherwise the button keeps its
	 * current state.
	 */
	private PhoneStateListener mHandoverCheckPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

			if (mTelephonyManager.isNetworkRoaming()) {
				new CheckHandoverCompatibilityTask().execute();
			}
		}
	};

	/**
	 * This looks up the number off the main thread and stores the result in the static mUserInfo,
	 * where createCallRecord reads the name. It then fills in the name, photo and number type. It
	 * runs once in init and again when an incoming call reports its number.
	 */
	private class LoadContactInfos extends AsyncTask<String, Void, UserInfo> {

		@Override
		protected UserInfo doInBackground(String... params) {
			return UserService.getUserWithNumber(InCallActivity.this, params[0]);
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			mUserInfo = result;

			// An id of -1 counts as "no contact", the same rule createCallRecord uses.
			if (result != null && result.id != -1L) {
				if (mCallServiceBinder != null) {
					mCallServiceBinder.setCallerName(result.name);
				}
				mContactNameLabel.setText(result.name);
				if (mContactImage != null) {
					Uri contactImageUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(result.id));
					// The view is tagged with the contact URI before the image is loaded
					// asynchronously, presumably so the loader can match the result to the view.
					mContactImage.setTag(contactImageUri.toString());
					// The display photo is tried first, on the main thread. The multi-threaded
					// loader is used only when it returns null.
					Bitmap bmp = ImageUtils.openDisplayPhoto(getApplicationContext(), result.id);
					if (bmp != null) {
						mContactImage.setImageBitmap(bmp);
					} else {
						mMultiThreadUriImageLoader.loadImage(contactImageUri, mContactImage);
					}
				}
				mNumberType.setText(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(getResources(), result.numberType, getString(R.string.unknown)));
			} else {

				// For an unknown caller the layout decides the placement. With the type label
				// visible, the number goes in the name label; with it gone, the name stays unknown
				// and the number goes in the number label.
				if (mNumberType.getVisibility() == View.VISIBLE) {
					mContactNameLabel.setText(mCallNumber.length() > 6 ? NumberFormater.formatForDisplay(mCallNumber, getApplicationContext()) : mCallNumber);
					mNumberLabel.setText(R.string.unknown);
				} else if (mNumberType.getVisibility() == View.GONE) {
					mContactNameLabel.setText(R.string.unknown);
					mNumberLabel.setText(mCallNumber.length() > 6 ? NumberFormater.formatForDisplay(mCallNumber, getApplicationContext()) : mCallNumber);
					mNumberType.setText(R.string.unknown);
				}
			}
		}
	}

	/**
	 * This stamps the monitoring data with the call's SIP id, refreshes it, and stores it as a
	 * HockeyApp exception report. It then submits the stored reports without asking the user,
	 * because onCrashesFound returns true. Any failure is only logged.
	 */
	private class CollectAndSendMonitoringData extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				mMonitoringData.setSipCallId(params[0]);
				mMonitoringData.update();
				ExceptionHandler.saveException(
						new MonitoringException(mMonitoringData.toLogcat(DebugLog.CATEGORY_CALLACTIVITY)), null);
				CrashManager.submitStackTraces(getApplicationContext(), new CrashManagerListener() {
					@Override
					public Boolean onCrashesFound() {
						return true;
					}
				});
			} catch (Exception e) {
				DebugLog.e(DebugLog.CATEGORY_CALLACTIVITY, "not able to collect and send monitoring data");
			}
			return null;
		}
	}

	/**
	 * This holds a wake lock from onCreate to onDestroy. It is acquired once and released once.
	 */
	private class ProximityLockHelper {
		/**
		 * This value is passed to newWakeLock as the lock level.
		 */
		private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
		private static final String WAKE_LOCK_TAG = "ProximityLockHelper.WAKE_LOCK_TAG";

		private final PowerManager.WakeLock mWakeLock;

		public ProximityLockHelper(PowerManager powerManager) {
			mWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, WAKE_LOCK_TAG);
		}

		public void initialize() {
			mWakeLock.acquire();
		}

		public void clear() {
			mWakeLock.release();
		}
	}
}
