/*
 * Derives the state in updateState, which runs once from onCreate and again on every connectivity
 * broadcast until onDestroy unregisters the receiver. Only a changed state is logged and posted.
 * Sync requests leave as broadcasts of one action carrying a SyncService interval constant.
 */
package be.mt.corelib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;

import be.mt.cherry.sync.SyncService;
import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.util.DebugLog;

import de.greenrobot.event.EventBus;

/**
 * Watches connectivity while a screen needs it and posts the state as a sticky EventBus event.
 * Asks for the app launch sync when bound by the first launch of the main screen, and for the
 * Wi-Fi sync each time Wi-Fi comes up.
 */
public class ConnectionService extends Service {

	public enum EConnectionState {
		eWifiConnected, eWifiDisconnected, eNetworkConnected, eNetworkDisConnected
	}

	private static final String ACTION_SYNC_REQUEST = "be.mt.cherry.syncrequest";

	/**
	 * A bare Binder with no methods: binding serves only to start the service and keep it running.
	 */
	private final IBinder mBinder = new Binder();
	private EConnectionState mState;

	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateState();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		updateState();
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mConnectivityReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only a bind intent with firstActivityCall set to true asks for the app launch sync; a
		// missing extra defaults to false.
		if (intent.getBooleanExtra("firstActivityCall", false)) {
			requestSync(SyncService.SYNC_INTERVAL_APP_LAUNCH);
		}
		return mBinder;
	}

	private void updateState() {
		EConnectionState state;
		if (NetworkUtil.hasWifi(this)) {
			state = EConnectionState.eWifiConnected;
		} else if (NetworkUtil.hasIpNetwork(this)) {
			state = EConnectionState.eNetworkConnected;
		} else if (mState == EConnectionState.eWifiConnected) {
			// With no network, the state remembers a lost Wi-Fi. Wi-Fi up then everything down
			// gives eWifiDisconnected, and a following broadcast with still no network gives
			// eNetworkDisConnected, which is posted as a new change.
			state = EConnectionState.eWifiDisconnected;
		} else {
			state = EConnectionState.eNetworkDisConnected;
		}
		if (state != mState) {
			DebugLog.i(DebugLog.CATEGORY_DEFAULT, "connection state: " + state);
			// This check reads the previous state, so it must run before mState is updated. mState
			// is null on the first check from onCreate, so Wi-Fi present at startup requests no
			// Wi-Fi sync.
			if (state == EConnectionState.eWifiConnected && mState != null) {
				requestSync(SyncService.SYNC_INTERVAL_WIFI_CONNECTED);
			}
			mState = state;
			EventBus.getDefault().postSticky(state);
		}
	}

	private void requestSync(int operation) {
		Intent intent = new Intent(ACTION_SYNC_REQUEST);
		intent.putExtra(SyncService.SYNC_INTERVAL, operation);
		sendBroadcast(intent);
	}
}
