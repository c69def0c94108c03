/*
 * Holds a wake lock created with the PROXIMITY_SCREEN_OFF_WAKE_LOCK flag value between initialize
 * and clear. The lock is created once in the constructor, so each clear needs an initialize before
 * it.
 */
package be.mt.corelib.callnew.helper;

import android.os.PowerManager;

public class ProximityLockHelper {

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
