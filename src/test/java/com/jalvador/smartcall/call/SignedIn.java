/*
 * Brings the device and account into the signed-in state that the call tests assume, through one
 * static entry point. Backend is reset first, then the connectivity and telephony shadows are set.
 * A handler for tel ACTION_CALL intents is registered so mobile calls resolve. Only then does
 * sign-in run, so it sees that device state.
 */
package com.jalvador.smartcall.call;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.jalvador.smartcall.TestAccounts;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The state the call tests start from: signed in through the app's own sign-in against the stand-in backend
 * (TestAccounts.signInAndVerify), on Wi-Fi, with a ready SIM on a UK network and a phone app for mobile calls.
 */
public final class SignedIn {

	/** The phone app for mobile calls. */
	public static final ComponentName GSM_DIALER = new ComponentName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");

	public static void signIn() throws Exception {
		// Uses the default fixed line; OutgoingCallTest passes another number to reach a refused
		// account.
		signIn(TestAccounts.FIXED);
	}

	public static void signIn(String fixedLine) throws Exception {
		TestAccounts.freshBackend();
		Context context = RuntimeEnvironment.getApplication();
		// The active network is a connected Wi-Fi network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setNetworkOperator("23410");
		shadowOf(telephony).setSimCountryIso("gb");
		shadowOf(telephony).setNetworkCountryIso("gb");
		// The filter matches tel ACTION_CALL intents in the default category, which startActivity
		// adds to implicit intents, so mobile calls resolve to GSM_DIALER rather than finding no
		// activity.
		IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
		calls.addCategory(Intent.CATEGORY_DEFAULT);
		calls.addDataScheme("tel");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(GSM_DIALER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(GSM_DIALER, calls);
		// Runs last so that sign-in sees the network, SIM and dialer already in place.
		TestAccounts.signInAndVerify(fixedLine);
	}
}
