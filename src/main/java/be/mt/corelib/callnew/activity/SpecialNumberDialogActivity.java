/*
 * Shows a confirmation dialog for a number and then either places a call through the app's call
 * manager or hands the number to a GSM call. The two static factories build intents that carry the
 * number and a mode. onCreate reads these back, removes any dialog restored by the fragment
 * manager and shows one of two dialogs through the shared showDialog. The negative button and
 * cancel end the activity. In call mode the positive button runs ConfirmCallTask in the
 * background. In redirect mode it asks SpecialNumberInterceptor.callGsm for an intent, starts it
 * if there is one and finishes.
 */
package be.mt.corelib.callnew.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.interceptor.SpecialNumberInterceptor;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.util.DialogFragmentUtil;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class SpecialNumberDialogActivity extends SherlockFragmentActivity {

	/**
	 * Keys under which both factories store the number and the mode; onCreate reads them back with
	 * the same keys.
	 */
	private final static String EXTRA_NUMBER = "RedirectToGsmConfirmationActivity.EXTRA_NUMBER";
	private final static String EXTRA_TYPE = "RedirectToGsmConfirmationActivity.EXTRA_TYPE";

	/**
	 * Values of EXTRA_TYPE that pick the dialog; a missing or different value makes onCreate show
	 * no dialog at all.
	 */
	private final static String TYPE_REDIRECT = "TYPE_REDIRECT";
	private final static String TYPE_CALL = "TYPE_CALL";

	/**
	 * Tag under which the dialog is added, so onCreate can find and remove it after recreation.
	 */
	private final static String FRAGMENT_DIALOG = "FRAGMENT_DIALOG";

	private String mNumber;
	private String mType;
	/**
	 * Stays null until the first positive click and is never cleared, so repeated clicks start at
	 * most one task.
	 */
	private ConfirmCallTask mConfirmCallTask;

	public static Intent getCallIntent(Context context, String number) {
		Intent returnValue = new Intent(context, SpecialNumberDialogActivity.class);
		returnValue.putExtra(EXTRA_NUMBER, number);
		returnValue.putExtra(EXTRA_TYPE, TYPE_CALL);
		return returnValue;
	}

	public static Intent getRedirectIntent(Context context, String number) {
		Intent returnValue = new Intent(context, SpecialNumberDialogActivity.class);
		returnValue.putExtra(EXTRA_NUMBER, number);
		returnValue.putExtra(EXTRA_TYPE, TYPE_REDIRECT);
		return returnValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNumber = getIntent().getStringExtra(EXTRA_NUMBER);
		mType = getIntent().getStringExtra(EXTRA_TYPE);

		// A dialog restored after recreation has lost its texts and listeners, so a new one
		// replaces it.
		Fragment restored = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
		if (restored != null) {
			getSupportFragmentManager().beginTransaction().remove(restored).commit();
		}

		// Redirect is checked first; both branches read the mode exactly as the factories wrote
		// it.
		if (TYPE_REDIRECT.equals(mType)) {
			showRedirectDialog();
		} else if (TYPE_CALL.equals(mType)) {
			showCallDialog();
		}
	}

	private void showCallDialog() {
		showDialog(R.string.call_dialog_title, R.string.call_dialog_message, R.string.call_dialog_button_positive, R.string.call_dialog_button_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog may deliver more than one click before it is dismissed; the null
				// check keeps the call from being placed twice.
				if (mConfirmCallTask == null) {
					mConfirmCallTask = new ConfirmCallTask();
					mConfirmCallTask.execute();
					// The activity is not finished here but in the task's onPostExecute, once the
					// call has been handed off.
					dialog.dismiss();
				}
			}
		});
	}

	private void showRedirectDialog() {
		showDialog(R.string.redirect_dialog_title, R.string.redirect_dialog_message, R.string.call_popup_use_gsm, R.string.call_popup_dont_call, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// callGsm may return null, in which case nothing is started and the activity still
				// closes.
				Intent intent = SpecialNumberInterceptor.callGsm(mNumber, SpecialNumberDialogActivity.this);
				if (intent != null) {
					startActivity(intent);
				}
				finish();
			}
		});
	}

	/**
	 * Resource ids are resolved with getString, and only the positive action differs between
	 * modes. Negative and cancel both finish, so closing the dialog without confirming leaves
	 * nothing running.
	 */
	private void showDialog(int titleResId, int messageResId, int positiveBtnTextResId, int negativeBtnTextResId, DialogInterface.OnClickListener onClickListenerPositiveBtn) {
		CherryDialogFragment callDialog = DialogFragmentUtil.createCherryDialog(getString(titleResId), getString(messageResId));
		callDialog.setPositiveButton(getString(positiveBtnTextResId), onClickListenerPositiveBtn);
		callDialog.setNegativeButton(getString(negativeBtnTextResId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		callDialog.setOnCancelListener(new CherryDialogFragment.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		callDialog.show(getSupportFragmentManager(), FRAGMENT_DIALOG);
	}

	/**
	 * Runs confirmNumber and makeCall off the UI thread; onPostExecute then finishes the activity
	 * on the UI thread.
	 */
	private class ConfirmCallTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// confirmNumber runs before makeCall. If either throws CallException, the intent
				// carried by the exception, if any, is started instead of the call intent.
				SpecialNumberInterceptor.confirmNumber(mNumber);
				Intent intent = BaseApplication.App.CallManager.makeCall(mNumber);
				startActivity(intent);
			} catch (CallException e) {
				Intent intent = e.getIntent();
				if (intent != null) {
					startActivity(intent);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs after doInBackground however it ended, since a CallException is caught there.
			finish();
		}
	}
}
