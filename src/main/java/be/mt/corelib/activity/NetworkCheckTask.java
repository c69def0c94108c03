/*
 * Runs one NetworkUtil check off the UI thread and reports whether it returned CONNECTED; every
 * other state counts as no connection. Call setCheckOnlyWifi before execute, because
 * doInBackground reads the flag on the worker thread.
 */
package be.mt.corelib.activity;

import android.content.Context;
import android.os.AsyncTask;

import be.mt.cherry.util.NetworkUtil;

/**
 * Checks in the background that the internet can be reached (no captive portal), optionally over
 * Wi-Fi only, and hands the answer to the listener on the UI thread.
 */
public class NetworkCheckTask extends AsyncTask<Void, Void, Boolean> {

	public interface NetworkCheckListener {
		void onResult(boolean hasNetworkConnection);
	}

	private final Context mContext;
	private final NetworkCheckListener mListener;
	/**
	 * False by default, so any network type may serve the check.
	 */
	private boolean mCheckOnlyWifi = false;

	public NetworkCheckTask(Context context, NetworkCheckListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void setCheckOnlyWifi(boolean checkOnlyWifi) {
		mCheckOnlyWifi = checkOnlyWifi;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return NetworkUtil.checkInternetConnection(mContext, mCheckOnlyWifi) == NetworkUtil.InternetConnectionState.CONNECTED;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A null listener drops the result.
		if (mListener != null) {
			mListener.onResult(result);
		}
	}
}
