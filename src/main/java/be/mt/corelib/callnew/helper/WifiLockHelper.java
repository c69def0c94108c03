/*
 * Keeps Wi-Fi active between initialize and clear using a lock created once in the constructor. On
 * Honeycomb MR1 and later the lock asks for high-performance mode, and on earlier releases for
 * full mode, since the high-performance mode only exists from that level.
 */
package be.mt.corelib.callnew.helper;

import android.annotation.SuppressLint;
import android.net.wifi.WifiManager;
import android.os.Build;

public class WifiLockHelper {

    private static final String LOCK_TAG = "WifiLockHelper.LOCK_TAG";

    private final WifiManager.WifiLock mWifiLock;

    public WifiLockHelper(WifiManager manager) {
        mWifiLock = getWifiLock(manager);
    }

    public void initialize() {
        mWifiLock.acquire();
    }

    public void clear() {
        mWifiLock.release();
    }

    @SuppressLint("InlinedApi")
    private WifiManager.WifiLock getWifiLock(WifiManager manager) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
        manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK_TAG)
                : manager.createWifiLock(WifiManager.WIFI_MODE_FULL, LOCK_TAG);
    }
}
