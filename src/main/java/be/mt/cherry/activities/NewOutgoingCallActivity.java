/*
 * Intercepts an outgoing call for the number in the EXTRA_INTENT_NEW_OUTGOING_CALL extra and
 * decides how to place it. onCreate first checks the number against the legal-to-call check, and a
 * blocked number gets an OK dialog. A legal number goes straight to a Wi-Fi call when the saved
 * permission equals the always value; otherwise it gets a dialog offering a GSM call, a Wi-Fi call
 * or no call. Each dialling path logs a call attempt with its reason before dialling, and the
 * activity finishes after a choice or when paused.
 */
package be.mt.cherry.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.cherry.logging.CallAttemptSenderTask;
import be.mt.cherry.settings.Settings;
import be.mt.corelib.activity.InCallActivity;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.helper.VersionHelper;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.util.DialogFragmentUtil;

import com.bw.sip.NumberUtils;

public class NewOutgoingCallActivity extends SherlockBaseActivity {

	private static final String FRAGMENT_CALL_DIALOG = "fragmentCallDialog";
	private static final String FRAGMENT_NUMBER_NOT_LEGAL_DIALOG = "fragmentNumberNotLegalDialog";

	private CherryDialogFragment dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, since window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.emptylayout);
		if (getString(R.string.config_call_permission_always).equals(Settings.currentWifiConnectionPermission(getApplicationContext()))) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface d, int which) {
					// checkWhiteList calls this listener with a null dialog, hence the check.
					if (d != null) {
						d.dismiss();
					}
					callOnWifi();
					finish();
				}
			};
			checkWhiteList(listener);

		} else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface d, int which) {
					if (d != null) {
						d.dismiss();
					}
					// commitAllowingStateLoss keeps the transaction from throwing if the activity
					// state has already been saved.
					dialog = createDialog();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(dialog, FRAGMENT_CALL_DIALOG);
					ft.commitAllowingStateLoss();

				}
			};
			checkWhiteList(listener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means this interception screen never stays around in the background.
		finish();
	}

	private CherryDialogFragment createDialog() {
		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.callpopup, null);
		Button gsmButton = (Button) view.findViewById(R.id.but_call_gsm);
		gsmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resendBroadcast();
				finish();
			}
		});
		Button voipButton = (Button) view.findViewById(R.id.but_call_voip);
		voipButton.setText(getString(R.string.call_popup_use_voip,VersionHelper.getAppFlavour(getApplicationContext())));
		voipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callOnWifi();
				finish();
			}
		});
		Button dontcallButton = (Button) view.findViewById(R.id.but_dont_call);
		dontcallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		CheckBox alwaysWifiCheckBox = (CheckBox) view.findViewById(R.id.cb_dontaskagain);
		alwaysWifiCheckBox.setText(getString(R.string.always_call_on_wifi,VersionHelper.getAppFlavour(getApplicationContext())));
		alwaysWifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked, stores the always value under voip.wificall; when unchecked,
				// stores null for that key.
				Settings.setCurrentConnectionPermission(getApplicationContext(), "voip.wificall", isChecked ? getString(R.string.config_call_permission_always) : null);
			}
		});
		// The title is formatted with the dialled number.
		dialog = DialogFragmentUtil.createCherryDialog(getString(R.string.call_popup_title, getIntent().getStringExtra("be.mt.cherry.EXTRA_INTENT_NEW_OUTGOING_CALL")),
				null);
		dialog.setContentView(view);
		dialog.setOnCancelListener(new CherryDialogFragment.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		return dialog;
	}

	private void resendBroadcast() {
		// Logs the attempt as a GSM call made while Wi-Fi was available, then redials through the
		// system dialler with ACTION_CALL.
		new CallAttemptSenderTask().execute(CallApi.CallAttemptReason.GSM_HAS_WIFI);
		if (getIntent() != null && getIntent().hasExtra("be.mt.cherry.EXTRA_INTENT_NEW_OUTGOING_CALL")) {
			String data = "#99#" + getIntent().getStringExtra("be.mt.cherry.EXTRA_INTENT_NEW_OUTGOING_CALL");
			Intent i = new Intent(Intent.ACTION_CALL);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Uri.encode escapes the # characters, for example as %23, which would otherwise be
			// parsed as a URI fragment.
			i.setData(Uri.parse("tel:" + Uri.encode(data)));
			startActivity(i);
		}
	}

	private void callOnWifi() {
		new CallAttemptSenderTask().execute(CallApi.CallAttemptReason.WIFI);

		Intent i = new Intent(this, InCallActivity.class);
		String data = getIntent().getStringExtra("be.mt.cherry.EXTRA_INTENT_NEW_OUTGOING_CALL");
		// numbers of 7 or more characters are normalized as phone numbers
		if ((data != null) && (data.length() >= 7)) {
			// Shorter or null values pass through unchanged, so a 4-digit short code is not
			// normalized.
			data = NumberUtils.normalizeNumber(data, this);
		}
		i.putExtra("be.mt.cherry.EXTRA_CALL_OUTGOING_NUMBER", data);
		// setFlags replaces any existing flags and addFlags then adds CLEAR_TOP, so both flags end
		// up set.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void checkWhiteList(DialogInterface.OnClickListener listener) {
		String number = getIntent().getStringExtra("be.mt.cherry.EXTRA_INTENT_NEW_OUTGOING_CALL");
		// remove +
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		// if the number is not whitelisted, show not allowed
		if (!NumberUtils.isNumberLegalToCall(this, number)) {
			CherryDialogFragment d = DialogFragmentUtil.createCherryOkDialog(getApplicationContext(), getString(R.string.dialog_blacklisted_title),
					getString(R.string.dialog_blacklisted_message));
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(d, FRAGMENT_NUMBER_NOT_LEGAL_DIALOG);
			ft.commitAllowingStateLoss();
		} else {
			// Passes null as the dialog because no dialog is shown on this path.
			listener.onClick(null, 0);
		}

	}

}
