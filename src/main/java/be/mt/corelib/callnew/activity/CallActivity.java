/*
 * In-call screen that mirrors the current call's state in its labels and buttons and runs user
 * actions against that call. onResume fetches the current call, adds a state listener and an
 * event-bus subscription, starts a once-a-second duration ticker and loads contact info in the
 * background; onPause undoes each of these and cancels the running tasks. A state change reaches
 * the screen through the listener, which reposts it to the UI thread, where updateState either
 * closes the screen or refreshes every control. Hold, hangup and handover run as AsyncTasks whose
 * fields also serve as "already running" flags. The screen can also start a nested activity named
 * in its start intent and closes when that activity returns after the call has ended.
 */
package be.mt.corelib.callnew.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.helper.HandoverHelper;
import be.mt.corelib.callnew.helper.HoldHelper;
import be.mt.corelib.strategy.InCallVqiStrategy;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.NumberFormater;
import be.mt.corelib.view.VqiView;
import be.mt.corelib.widget.DialerView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bw.sip.SipCore;

import de.greenrobot.event.EventBus;

public class CallActivity extends SherlockFragmentActivity {

    public static final int LAUNCH_ACTIVITY_CODE = 314;
    /**
     * Extra holding a Parcelable Intent that is started on top of this screen.
     */
    public static final String EXTRA_LAUNCH_INTENT = "CallActivity.EXTRA_LAUNCH_INTENT";
    /**
     * One second matches the whole-second resolution of the duration label.
     */
    private static final long DURATION_UPDATE_MILLIS = 1000;

    private TextView mContactNameLabel;
    private TextView mNumberLabel;
    private TextView mNumberType;
    private TextView mCallDurationLabel;
    private TextView mCallState;
    private ImageView mContactImage;
    private VqiView mVqiView;

    private ViewSwitcher mContentViewSwitcher;

    private ToggleButton mDialerButton;
    private ToggleButton mMuteButton;
    private ToggleButton mSpeakerButton;
    private ToggleButton mHoldButton;
    private ToggleButton mHandoverButton;
    private ImageButton mAcceptButton;

    private DialerView mDialer;

    /**
     * Created in onCreate on the main thread, so the runnables posted to it run on the UI thread.
     */
    private Handler mHandler;
    private Call mCall;

    /**
     * Each task field is non-null only while its task runs. Click handlers skip a new start while
     * it is set, and the task clears it when it completes or is cancelled.
     */
    private HoldTask mHoldTask;
    private StopTask mStopTask;
    private HandoverTask mHandoverTask;

    private LoadContactInfoTask mLoadContactInfoTask;

    private InCallVqiStrategy mInCallVqiStrategy;

    private EventBus mEventBus = EventBus.getDefault();


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.call);
        mHandler = new Handler();

        mContactNameLabel = (TextView) findViewById(R.id.name);
        mNumberLabel = (TextView) findViewById(R.id.number);
        mNumberType = (TextView) findViewById(R.id.number_type);
        mCallDurationLabel = (TextView) findViewById(R.id.connectiontimer);
        mCallState = (TextView) findViewById(R.id.status);
        mContactImage = (ImageView) findViewById(R.id.contact_picture);
        mVqiView = (VqiView) findViewById(R.id.vqi_container);

        mDialerButton = (ToggleButton) findViewById(R.id.dialer_button);
        mMuteButton = (ToggleButton) findViewById(R.id.mute_button);
        mSpeakerButton = (ToggleButton) findViewById(R.id.speaker_button);
        mHoldButton = (ToggleButton) findViewById(R.id.hold_button);
        mHandoverButton = (ToggleButton) findViewById(R.id.handover_button);
        mAcceptButton = (ImageButton) findViewById(R.id.accept);

        mContentViewSwitcher = (ViewSwitcher) findViewById(R.id.contentViewSwitcher);
        mDialer = (DialerView) findViewById(R.id.dialerView);
        mDialer.setOnModifiedDialledNumber(new DialerView.OnModifiedDialledNumber() {
                public void onModifiedDialledNumber(String dialledNumber, String pressedButton) {
                // Each key press sends the first character of the pressed button as a DTMF tone.
                // A delete adds no character: no tone.
                if (pressedButton != null) {
                    mCall.dtmf(pressedButton.charAt(0));
                }
            }
        });

        // Volume keys then change the voice-call stream instead of the ringer or media volume.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        mInCallVqiStrategy = ((BaseApplication) getApplication()).getInCallVqiStrategy();

        // A recreated screen already started its nested activity.
        if (savedInstance == null) {
            checkLaunchIntent(getIntent());
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkLaunchIntent(intent);
    }


    /**
     * A missing extras bundle or a missing launch key starts nothing. When a summary intent is
     * present it is copied onto the launched intent, so the nested screen receives it.
     */
    private void checkLaunchIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(EXTRA_LAUNCH_INTENT)) {
                Intent launch = (Intent) extras.getParcelable(EXTRA_LAUNCH_INTENT);
                if (extras.containsKey("Call.EXTRA_SUMMARY_INTENT")) {
                    launch.putExtra("Call.EXTRA_SUMMARY_INTENT", (Parcelable) extras.getParcelable("Call.EXTRA_SUMMARY_INTENT"));
                }
                startActivityForResult(launch, LAUNCH_ACTIVITY_CODE);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result closes the screen only when the call is gone or finished. While the call is
        // still running, the user comes back to the in-call screen.
        if (mCall == null || mCall.getState() == Call.State.FINISHED) {
            // Post call activity done - finish call activity
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Fetched again on each resume because the current call may have changed while the screen
        // was paused.
        mCall = BaseApplication.App.CallManager.getCurrentCall();
        if (mCall == null) {
            // No current call - finish incall
            finish();
        } else if ( (mCall.getState() == Call.State.FINISHED) && (!mCall.getResultActionSet()) ) {
            // Hangup during in call - finish incall
            finish();
        } else {
            // The listener is added before the state is read, so a change that arrives after the
            // read still reaches the screen. The block takes the same lock as updateState.
            synchronized (this) {
                mCall.addCallListener(mCallListener);
                updateState(mCall.getState());
            }
            mNumberLabel.setText(getFormatedNumber());
            // The first tick comes after one second; the runnable then schedules itself again.
            mHandler.postDelayed(mUpdateDurationRunnable, DURATION_UPDATE_MILLIS);

            // A new task is made on each resume; onPause cancels the previous one.
            mLoadContactInfoTask = new LoadContactInfoTask();
            mLoadContactInfoTask.execute();

            // Sticky registration delivers the last posted voice-quality level right away, so the
            // indicator is current as soon as the screen resumes.
            mEventBus.registerSticky(this);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // mCall is null when onResume closed the screen for lack of a call.
        if (mCall != null) {
            mCall.removeCallListener(mCallListener);
        }
        // Stops the self-rescheduling duration loop; nothing else ends it.
        mHandler.removeCallbacks(mUpdateDurationRunnable);

        mEventBus.unregister(this);

        if (mLoadContactInfoTask != null) {
            // cancel(false) does not interrupt the background work. Only onPostExecute is replaced
            // by onCancelled, which clears the task field for the action tasks.
            mLoadContactInfoTask.cancel(false);
        }

        if (mStopTask != null) {
            mStopTask.cancel(false);
        }

        if (mHoldTask != null) {
            mHoldTask.cancel(false);
        }

        if (mHandoverTask != null) {
            mHandoverTask.cancel(false);
        }
    }


    /**
     * Called on the main thread for each voice-quality event and handed to the strategy together
     * with the view.
     */
    public void onEventMainThread(SipCore.EVoiceQualityLevel event) {
        if (mVqiView != null) {
            mInCallVqiStrategy.update(event, true, mVqiView, null);
        }
    }


    /**
     * A finished call closes the screen unless a result action is set. In that case every control
     * is refreshed instead: for example, FINISHED shows the hang-up text, disables the dial pad,
     * hold, handover, mute and speaker, hides accept and sets the indicator to pending.
     */
    private synchronized void updateState(Call.State state) {
        if ( (state == Call.State.FINISHED) && (!mCall.getResultActionSet()) ) {
            // Hangup during in call - finish incall
            finish();
        } else {
            updateCallState(state);
            updateDialerButton(state);
            updateHoldButton(state);
            updateMuteButton(state);
            updateSpeakerButton(state);
            updateAcceptButton(state);
            updateHandoverButton(state);
            updateVqiState(state);
        }
    }


    private Runnable mUpdateDurationRunnable = new Runnable() {
        @Override public void run() {
            // Milliseconds are truncated to whole seconds: 65,400 ms gives 65 s, which
            // formatElapsedTime turns into "01:05".
            long elapsedSeconds = mCall.getDurationMillis() / 1000;
            String formattedTime = DateUtils.formatElapsedTime(elapsedSeconds);
            mCallDurationLabel.setText(formattedTime);

            // Reschedules itself, so the label refreshes every second until onPause removes the
            // callback.
            mHandler.postDelayed(mUpdateDurationRunnable, DURATION_UPDATE_MILLIS);
        }
    };


    /**
     * Views may only be touched on the UI thread, so the new state is wrapped in a job and posted
     * there instead of being applied here.
     */
    private final Call.CallListener mCallListener = new Call.CallListener() {
        @Override
        public void onCallStateChanged(Call call, final Call.State state) {
            runOnUiThread(new UpdateStateJob(state));
        }
    };


    /**
     * Keeps the state captured when the callback fired, so each posted job applies its own state
     * even if more changes follow.
     */
    private class UpdateStateJob implements Runnable {
        private final Call.State mState;

        public UpdateStateJob(Call.State state) {
            mState = state;
        }

        @Override
        public void run() {
            updateState(mState);
        }
    }


    /**
     * RINGING shows "ringing" for an outgoing call and the incoming "calling" text otherwise.
     * INCALL shows the hold text while the call is on hold.
     */
    private void updateCallState(Call.State state) {
        switch (state) {
            case INITIAL:
                mCallState.setText(R.string.incallactivity_call_status_connecting);
                break;
            case RINGING:
                 if (mCall.getDirection() == Call.Direction.OUTGOING) {
                    mCallState.setText(R.string.incallactivity_call_status_ringing);
                 } else {
                     mCallState.setText(R.string.incallactivity_call_status_calling);
                 }
                break;
            case INCALL:
                 if (mCall.getHoldActive()) {
                     mCallState.setText(R.string.incallactivity_call_status_hold);
                 } else {
                    mCallState.setText(R.string.incallactivity_call_status_connected);
                 }
                break;
            case FINISHED:
                 mCallState.setText(R.string.incallactivity_call_status_hangup);
                break;
        }
    }


    /**
     * The dial pad is usable only during an established call.
     */
    private void updateDialerButton(Call.State state) {
        mDialerButton.setEnabled(Call.State.INCALL == state);
    }


    /**
     * The checked state follows the call's real hold flag; the button is enabled only in INCALL.
     * This also undoes the guessed state that HoldTask shows before it runs.
     */
    private void updateHoldButton(Call.State state) {
        boolean active = mCall.getHoldActive();
        mHoldButton.setChecked(active);
        boolean inCall = (Call.State.INCALL == state);
        mHoldButton.setEnabled(inCall);
    }


    /**
     * Mute and speaker stay usable before the call is answered and are disabled only once it ends.
     */
    private void updateMuteButton(Call.State state) {
        mMuteButton.setChecked(mCall.getMicroMuted());
        mMuteButton.setEnabled(Call.State.FINISHED != state);
    }


    private void updateSpeakerButton(Call.State state) {
        mSpeakerButton.setChecked(mCall.getSpeakerOn());
        mSpeakerButton.setEnabled(Call.State.FINISHED != state);
    }


    /**
     * Hidden for outgoing calls. For an incoming call it shows only in INITIAL or RINGING:
     * incoming RINGING gives VISIBLE, incoming INCALL gives GONE.
     */
    private void updateAcceptButton(Call.State state) {
        if (mCall.getDirection() == Call.Direction.OUTGOING) {
            mAcceptButton.setVisibility(View.GONE);
        } else {
            boolean ringing = (Call.State.INITIAL == state || Call.State.RINGING == state);
            int visivility = ringing ? View.VISIBLE : View.GONE;

            mAcceptButton.setVisibility(visivility);
        }
    }


    /**
     * Resets the indicator only at the start and end of a call; in other states it is left to the
     * voice-quality events.
     */
    private void updateVqiState(Call.State state) {
          if (Call.State.INITIAL == state || Call.State.FINISHED == state) {
              mVqiView.setState(VqiView.State.VQI_PENDING);
          }
      }

    private void updateHandoverButton(Call.State state) {
        boolean inCall = (Call.State.INCALL == state);
        mHandoverButton.setEnabled(inCall);
    }


    /**
     * Numbers of up to six characters are shown as they are, so a 4-digit number stays unchanged
     * while a 10-digit one goes through formatForDisplay.
     */
    private String getFormatedNumber() {
        String number = mCall.getNumber();
        if (number.length() > 6) {
            number = NumberFormater.formatForDisplay(number, this);
        }

        return number;
    }


    /**
     * A checked toggle shows child 1 of the switcher and an unchecked one shows child 0. With a
     * hardware keyboard, focus moves so that key presses reach the dialer.
     */
    public void onDialPadClicked(View v) {
        int index = ((ToggleButton) v).isChecked() ? 1 : 0;
        mContentViewSwitcher.setDisplayedChild(index);

        if (mDialer.hasHardwareKeyboard()) {
            mDialer.requestFocusForHardwareKeyboard();
        }
    }


    /**
     * At most one stop task runs; clicks while it runs are ignored.
     */
    public void onRejectCallClicked(View v) {
        if (mStopTask == null) {
            mStopTask = new StopTask();
            mStopTask.execute();
        }
    }


    /**
     * Runs on the UI thread, unlike stop, hold and handover.
     */
    public void onAcceptCallClicked(View v) {
        mCall.accept();
    }


    /**
     * Flips the call's current value. The button's checked state is refreshed only by the next
     * updateState.
     */
    public void onMuteClicked(View v) {
        mCall.setMicroMuted(!mCall.getMicroMuted());
    }


    public void onSpeakerClicked(View v) {
        mCall.setSpeakerOn(!mCall.getSpeakerOn());
    }


    /**
     * The target is the inverse of the hold flag read at click time.
     */
    public void onHoldClicked(View v) {
        if (mHoldTask == null) {
            mHoldTask = new HoldTask(!mCall.getHoldActive());
            mHoldTask.execute();
        }
    }


    public void onHandoverClicked(View v) {
        if (mHandoverTask == null) {
            mHandoverTask = new HandoverTask();
            mHandoverTask.execute();
        }
    }


    /**
     * Both completion paths clear the field, so a later click can start a new stop.
     */
    private class StopTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            mCall.stop();
            return null;
        }


        @Override
        protected void onCancelled() {
            mStopTask = null;
        }


        @Override
        protected void onPostExecute(Void result) {
            mStopTask = null;
        }
    }


    private class HoldTask extends AsyncTask<Void, Void, Void> {
        private boolean mActive;


        public HoldTask(boolean active) {
            mActive = active;
        }


        /**
         * Shows the requested state before the call confirms it: the button is disabled and
         * checked as the target, and the status reads holding or unholding.
         */
        @Override
        protected void onPreExecute() {
            // Click hold - update hold button
            mHoldButton.setEnabled(false);
            mHoldButton.setChecked(mActive);

            if (mActive) {
                   // Click hold - set current call status to holding
                   mCallState.setText(R.string.incallactivity_call_status_holding);
               } else {
                   // Click unhold - set current call status to unholding
                   mCallState.setText(R.string.incallactivity_call_status_unholding);
               }
          }


        /**
         * A HoldException is only logged. onPostExecute then reads the call's real state, so a
         * failed hold puts the button and status back.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mCall.setHoldActive(mActive);
                DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- Hold succeded");
            } catch (HoldHelper.HoldException e) {
                DebugLog.i(DebugLog.CATEGORY_TESTING, "------------- Hold failed");
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onCancelled() {
            mHoldTask = null;
        }


        /**
         * Shows the status and hold button for the call's actual state; the hold button is enabled
         * again only if the call is still in INCALL.
         */
        @Override
        protected void onPostExecute(Void result) {
            Call.State state = mCall.getState();
            // Update call state and hold button after hold/unhold
            updateCallState(state);
            updateHoldButton(state);

            mHoldTask = null;
        }
    }


    /**
     * The background step returns a failure as its result instead of throwing, so onPostExecute on
     * the UI thread can react to it.
     */
    private class HandoverTask extends AsyncTask<Void, Void, HandoverHelper.HandoverException> {
        @Override
        protected void onPreExecute() {
            mHandoverButton.setEnabled(false);
        }


        @Override
        protected HandoverHelper.HandoverException doInBackground(Void... params) {
            HandoverHelper.HandoverException exception = null;

            try {
                mCall.handoverToGSM();
            } catch (HandoverHelper.HandoverException e) {
                exception = e;
                e.printStackTrace();
            }

            return exception;
        }


        @Override
        protected void onCancelled() {
            mHandoverTask = null;
        }


        /**
         * On success the button stays disabled; only a failure enables it again, based on the
         * current state.
         */
        @Override
        protected void onPostExecute(HandoverHelper.HandoverException result) {
            if (result != null) {
                // Handover failed - re-enable handover button
                updateHandoverButton(mCall.getState());
            }

            mHandoverTask = null;
        }
    }


    /**
     * The lookup runs off the UI thread. onPostExecute sets only the fields that were found and
     * keeps the layout's values for the rest.
     */
    private class LoadContactInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
         protected Void doInBackground(Void... params) {
             mCall.loadContactInfo();
             return null;
         }


         @Override
         protected void onPostExecute(Void result) {
             String name = mCall.getContactName();
             if (name != null) {
                 mContactNameLabel.setText(name);
             }

             String type = mCall.getContactNumberType();
             if (type != null) {
                 mNumberType.setText(type);
             }

             Bitmap img = mCall.getContactImage();
             if (img != null) {
                 mContactImage.setImageBitmap(img);
             }
         }
    }

}
