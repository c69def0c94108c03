/*
 * Decides how a dialed number is called. onCreate reads the number from the intent data and, on a
 * first start only, has a decision maker judge it. The decision maker answers through
 * onNumberAccepted, onNumberDenied or onServerNegativeDecision. Accepted numbers go over VoIP when
 * it is reachable and voice quality is not flagged as bad; otherwise the user is offered GSM.
 * Denied numbers go to GSM, to the native dialer, or to an error dialog. Every path that hands the
 * call on ends with finish().
 */
package be.mt.cherry.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.cherry.logging.CallAttemptSenderTask;
import be.mt.cherry.util.CherryUtils;
import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.activity.InCallActivity;
import be.mt.corelib.call.BaseCallDecisionMaker;
import be.mt.corelib.callnew.interceptor.SpecialNumberInterceptor;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.manager.CallAuthorizationManager;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.util.DialogFragmentUtil;

import com.bw.sip.NumberUtils;

/**
 * Takes the dialer's outgoing-call intent (data "tel://number", extra EXTRA_BAD_VQ), lets a
 * decision maker judge the number, then places the call over VoIP or GSM, or tells the user why not.
 * An invisible screen: it stays until the call is handed on, so subclasses may wait for a result.
 */
public class NewOutgoingCallActivityPrivileged extends SherlockBaseActivity implements
		BaseCallDecisionMaker.CallDecisionListener {

	private static final String FRAGMENT_DIALOG = "fragmentNewOutgoingCallDialog";

	/** The number from the intent's data, decoded. */
	protected String dialedNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emptylayout);
		Uri data = getIntent().getData();
		if (data != null) {
			// "tel://0123" gives "//0123" after the scheme
			dialedNumber = data.getSchemeSpecificPart().replaceFirst("^//", "");
		}
		// A re-created screen is still waiting for the answer it asked for.
		if (savedInstanceState == null) {
			init();
		}
	}

	/** Starts the decision on dialedNumber; subclasses use their own decision maker. */
	public void init() {
		// The activity is both context and listener, so the decision arrives in the callbacks
		// below.
		new BaseCallDecisionMaker(this, this) {
		}.init(dialedNumber);
	}

	@Override
	public void onNumberAccepted() {
		switch (BaseCallDecisionMaker.isVoipAccessible(this)) {
		case ACCESSIBLE:
			if (hasBadVoiceQuality()) {
				showWarning();
			} else {
				callOverVoip();
			}
			break;
		case ONGOING_CALL:
			// A call is already running, so the in-call screen is reopened with the resume flag
			// instead of placing a second call.
			Intent call = new Intent(this, InCallActivity.class);
			call.putExtra(InCallActivity.EXTRA_RESUME_CALL, true);
			startActivity(call);
			finish();
			break;
		case NO_IP_NETWORK:
			showWarning();
			break;
		case NO_IP_NETWORK_NO_SIM:
			show(DialogFragmentUtil.createCherryOkDialog(this, getString(R.string.no_connection_dialog_could_not_call),
					getString(R.string.key_90_1_2_1_no_internet_message)));
			break;
		default:
			// not signed in or not verified: the main screen's provisioning gate takes over
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		}
	}

	@Override
	public void onNumberDenied(BaseCallDecisionMaker.CallDenialReason reason) {
		switch (reason) {
		case GSM_ONLY_DESTINATION:
			// A GSM-only destination is called over GSM only when the device can do so; otherwise
			// the no-SIM dialog is shown.
			if (BaseCallDecisionMaker.isGSMAccessible(this)) {
				callOverGsm();
			} else {
				showNoSimDialog();
			}
			break;
		case GSM_ONLY_DESTINATION_NO_SIM:
			showNoSimDialog();
			break;
		case NOT_ALLOWED_CHARACTERS:
			show(DialogFragmentUtil.createCherryOkDialog(this, getString(R.string.dialog_title_error),
					getString(R.string.dialog_message_no_scpecial_characters)));
			break;
		case NATIVE_DIALER:
			// ACTION_DIAL only opens the native dialer with the number filled in; the user still
			// places the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(dialedNumber))));
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	/** The server refused the call: its message, with the choice of a GSM call. */
	@Override
	public void onServerNegativeDecision(CallAuthorizationManager.Decision decision, String reason) {
		// The server's own reason becomes the message, and the positive button, labelled for GSM,
		// calls over GSM.
		showGsmChoice(getString(R.string.no_connection_dialog_could_not_call), reason, getString(R.string.call_popup_use_gsm));
	}

	/** Set by the dialer when the measured packet loss makes a VoIP call pointless. */
	protected boolean hasBadVoiceQuality() {
		return getIntent().getBooleanExtra("EXTRA_BAD_VQ", false);
	}

	/** No usable IP connection: offers the call over GSM. */
	protected void showWarning() {
		showGsmChoice(getString(R.string.no_connection_dialog_could_not_call),
				getString(R.string.key_90_1_6_1_no_connection_dialog_call_on_gsm_default_app), getString(android.R.string.ok));
	}

	private void showGsmChoice(String title, String message, String gsmButton) {
		CherryDialogFragment d = DialogFragmentUtil.createCherryDialog(title, message);
		d.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		d.setPositiveButton(gsmButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				callOverGsm();
			}
		});
		// The dialog is not cancelable, so the screen ends only through a button: cancel finishes,
		// and the other button calls over GSM.
		d.setCancelable(false);
		show(d);
	}

	private void showNoSimDialog() {
		show(DialogFragmentUtil.createCherryOkDialog(this,
				getString(R.string.newoutgoingcallactivityPrivileged__dialog__emergency_no_sim_title),
				getString(R.string.newoutgoingcallactivityPrivileged__dialog__emergency_no_sim_message)));
	}

	private void show(CherryDialogFragment dialog) {
		// commitAllowingStateLoss lets a dialog be added even when the decision arrives after the
		// activity has saved its state.
		getSupportFragmentManager().beginTransaction().add(dialog, FRAGMENT_DIALOG).commitAllowingStateLoss();
	}

	private void callOverVoip() {
		new CallAttemptSenderTask().execute(CallApi.CallAttemptReason.WIFI);
		String number = dialedNumber;
		// numbers of 7 or more characters are normalized, as in NewOutgoingCallActivity
		if (number.length() >= 7) {
			// For example, a 7-character number is normalized, while a 4-digit short code is
			// passed on unchanged.
			number = NumberUtils.normalizeNumber(number, this);
		}
		CherryUtils.startVoipCallActivity(this, number);
		finish();
	}

	private void callOverGsm() {
		// The attempt reason records whether Wi-Fi was available when GSM was chosen.
		new CallAttemptSenderTask().execute(NetworkUtil.hasWifi(this) ? CallApi.CallAttemptReason.GSM_HAS_WIFI
				: CallApi.CallAttemptReason.GSM_NO_WIFI);
		Intent intent = SpecialNumberInterceptor.callGsm(dialedNumber, this);
		// The interceptor may return no intent; the screen finishes either way.
		if (intent != null) {
			startActivity(intent);
		}
		finish();
	}
}
