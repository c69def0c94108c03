/*
 * Sets up and tears down audio for a voice call. initialize asks for transient voice-call audio
 * focus, starts Bluetooth SCO and, only when focus was granted, switches the manager to an in-call
 * mode. clear stops SCO, gives up focus, turns the speakerphone off and restores normal mode. The
 * speaker and mute flags cache the last requested state, so a repeated setter call with the same
 * value reaches neither the manager nor SipCore. As the focus listener it mutes SipCore's speaker
 * on a transient loss and unmutes it on any gain.
 */
package be.mt.corelib.callnew.helper;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.os.Build;

import be.mt.corelib.util.DebugLog;

import com.bw.sip.SipCore;

public class AudioHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mManager;
    private final SipCore mCore;

    private boolean mSpeakerMode = false;
    private boolean mMuted = false;

    public AudioHelper(SipCore core, AudioManager manager) {
        mManager = manager;
        mCore = core;
    }

    /**
     * SCO is started before the focus result is checked, so it runs even when focus is refused.
     * The exception is thrown before setMode, so the mode changes only when focus was granted.
     */
    public void initialize() throws AudioException {
        int result = mManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        startBluetoothSco();

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw new AudioException();
        }

        mManager.setMode(getIncallMode());
    }

    private void startBluetoothSco() {
        try {
            mManager.startBluetoothSco();
        } catch (NullPointerException e) {
            DebugLog.d(DebugLog.LogCategory.Main, "startBluetoothSco() failed. no bluetooth device connected.");
        }
    }

    /**
     * Resets SCO, focus, speakerphone and mode regardless of whether initialize succeeded.
     */
    public void clear() {
        mManager.stopBluetoothSco();
        mManager.abandonAudioFocus(this);
        mManager.setSpeakerphoneOn(false);
        mManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Synchronized compare-then-set, for example two calls with true give one
     * setSpeakerphoneOn(true) and the second is ignored.
     */
    public synchronized void setSpeakerOn(boolean speakerOn) {
        if (mSpeakerMode != speakerOn) {
            mSpeakerMode = speakerOn;
            mManager.setSpeakerphoneOn(mSpeakerMode);
        }
    }

    public boolean getSpeakerOn() {
        return mSpeakerMode;
    }

    /**
     * Muting goes to SipCore's microphone control, not to the AudioManager; an equal value is
     * ignored as in setSpeakerOn.
     */
    public synchronized void setMicroMuted(boolean muted) {
        if (mMuted != muted) {
            mMuted = muted;
            mCore.muteMicro0(mMuted);
        }
    }

    public boolean getMicroMuted() {
        return mMuted;
    }

    /**
     * Honeycomb and later use MODE_IN_COMMUNICATION; older releases fall back to MODE_IN_CALL.
     */
    @SuppressLint("InlinedApi")
    private int getIncallMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_IN_CALL;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent loss and loss that allows ducking match no case, so the speaker mute state is
        // left as it was.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                mCore.muteSpeaker0(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mCore.muteSpeaker0(true);
                break;
        }
    }

    /**
     * Thrown by initialize when audio focus is not granted.
     */
    public static class AudioException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
