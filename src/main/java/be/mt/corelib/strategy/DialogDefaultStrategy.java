/*
 * Shows at most one modal, non-cancelable dialog at a time for call events and remembers which
 * kind is showing. Every show method builds a dialog only while mDialog is null, so a request that
 * arrives while another dialog is up is dropped, not queued. After showing, it records the dialog
 * type and whether the user asked for it. The three dismiss methods close the dialog and clear
 * that state under different conditions, which lets the next show go ahead. For a SIP code with no
 * specific user text, the error path also sends a background report through the crash reporting
 * library.
 */
package be.mt.corelib.strategy;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import be.mt.cherry.R;
import be.mt.cherry.util.SipUtils;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogFragmentUtil;

import com.bw.sip.SipCode;

import java.util.Calendar;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.internal.ExceptionHandler;

import org.jraf.android.backport.switchwidget.Switch;

public class DialogDefaultStrategy extends DialogStrategy {
	/**
	 * Kind of dialog now showing, or NONE after a dismiss; dismissAllowingStateLoss(DIALOG_TYPE)
	 * compares against it.
	 */
	protected DIALOG_TYPE mCurrentState;
	/**
	 * Non-null from a successful show until a dismiss here; it is the guard that every show method
	 * checks.
	 */
	protected CherryDialogFragment mDialog;
	/**
	 * True only after showHandoverConfirmationDialog is called with true; every other show and
	 * every dismiss resets it, and dismissNonRequestedDialog leaves such a dialog open.
	 */
	protected boolean isUserRequest = false;
	
	@Override
	public void showHandoverConfirmationDialog(FragmentActivity activity, boolean isUserRequest,
			DialogInterface.OnClickListener onPositiveClickListener,
			DialogInterface.OnClickListener onNegativeClickListener,
			CompoundButton.OnCheckedChangeListener onSwitchChecked) {
		
		// If any dialog is already up, this call does nothing and the given listeners are never
		// attached, so callers must dismiss first.
		if (mDialog == null) {
			mDialog = DialogFragmentUtil.createCherryDialog(
					activity.getString(R.string.handover_warning_popup_title),
					activity.getString(R.string.handover_warning_popup_message)
				);
			mDialog.setPositiveButton(activity.getString(R.string.call_popup_use_gsm), onPositiveClickListener);
			mDialog.setNegativeButton(activity.getString(R.string.call_popup_dont_call), onNegativeClickListener);
			// Switch layout is inflated with no parent and used as the dialog's content view.
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView = inflater.inflate(R.layout.popup_content_switch, null);
			Switch popupSwitch = ((Switch) contentView.findViewById(R.id.popup_switch));
			popupSwitch.setChecked(true); // make sure always checked by default
			// Listener is attached after setChecked(true), so setting the default state does not
			// fire the caller's callback.
			popupSwitch.setOnCheckedChangeListener(onSwitchChecked);
			mDialog.setContentView(contentView);
			// Not cancelable, so back or outside taps do not close it; only the buttons and the
			// dismiss methods do.
			mDialog.setCancelable(false);
			mDialog.show(activity.getSupportFragmentManager(), "fragmentHandoverDialog");
			mCurrentState = DIALOG_TYPE.HANDOVER_CONFIRM;
			// The parameter shadows the field, hence the explicit this.
			this.isUserRequest = isUserRequest;
		}
	}

	@Override
	public void showCalleeHangupDialog(FragmentActivity activity,
			DialogInterface.OnClickListener onPositiveClickListener) {
		if (mDialog == null) {
			mDialog = DialogFragmentUtil.createCherryDialog(
						activity.getString(R.string.hangup_dialog_title),
						activity.getString(R.string.sip_status_481)
				);
			mDialog.setPositiveButton(activity.getString(android.R.string.ok), onPositiveClickListener);
			mDialog.setCancelable(false);
			mDialog.show(activity.getSupportFragmentManager(), "fragmentCalleeHangupDialog");
			mCurrentState = DIALOG_TYPE.CALLEE_HANGUP;
			isUserRequest = false;
		}
	}
	
	@Override
	public void showNotVerifiedDialog(FragmentActivity activity,
			SipCode code,
			String title,
			DialogInterface.OnClickListener onPositiveClickListener) {

		if (mDialog == null) {
			mDialog = DialogFragmentUtil.createCherryDialog(
					title,
					SipUtils.getUserMessageForSipCode(activity, code.getCode())
				);
			
			mDialog.setPositiveButton(activity.getString(android.R.string.ok), onPositiveClickListener);
			mDialog.setCancelable(false);
			mDialog.show(activity.getSupportFragmentManager(), "fragmentNotVerifiedDialog");
			mCurrentState = DIALOG_TYPE.NOT_VERIFIED;
			isUserRequest = false;
		}
	}
	
	@Override
	public void showSipErrorDialog(FragmentActivity activity, SipCode code,
			SipErrorStrategy.ErrorType errorType,
			DialogInterface.OnClickListener onClickListener) {
		
		// Message and report are worked out before the mDialog guard, so an unknown code is still
		// reported when another dialog blocks this one.
		String errorMsg = SipUtils.getUserMessageForSipCode(activity, code.getCode());
		
		//we don't know the sipcode, let's make a report
		if (errorMsg.equals(activity.getApplicationContext().getString(R.string.sip_status_general_error))) {
			// Report reads "On " plus the current time, ": ", the numeric code, a space and the
			// SIP message text.
			String reportMsg = "On " + Calendar.getInstance().getTime().toString() + ": " +
						code.getCode() + " " +
						code.getMessage();
			new SendUnknownSipCodeTask(activity.getApplicationContext()).execute(reportMsg);
			// The code is shown to the user as the general text followed by the number in
			// parentheses.
			errorMsg = errorMsg + " (" + code.getCode() + ")";
		}
		
		if (mDialog == null) {
			mDialog = DialogFragmentUtil.createCherryDialog(
					activity.getString(R.string.c8_2_dialog_wificallfailed_title),
					errorMsg
				);
			
			mDialog.setCancelable(false);
			// Both branches fill the negative button slot with the same listener; codes 479 and
			// 478 only get a different label.
			if (code.getCode() == 479 ||
				code.getCode() == 478){
				mDialog.setNegativeButton(activity.getString(android.R.string.ok), onClickListener);
			}
			else {
				mDialog.setNegativeButton(activity.getString(R.string.do_not_call), onClickListener);
			}
			
			mDialog.show(activity.getSupportFragmentManager(), "fragmentSipErrorDialog");
			mCurrentState = DIALOG_TYPE.SIP_ERROR;
			isUserRequest = false;
		}
		
	}
	
	@Override
	public void showRequestTimeoutDialog(FragmentActivity activity,
			DialogInterface.OnClickListener onPositiveClickListener) {
		
		if (mDialog == null) {
			mDialog = DialogFragmentUtil.createCherryDialog(
					activity.getString(R.string.dialog_error_title),
					SipUtils.getUserMessageForSipCode(activity, 504)
				);
			
			mDialog.setCancelable(false);
			mDialog.setPositiveButton(activity.getString(R.string.ok), onPositiveClickListener);
			mDialog.show(activity.getSupportFragmentManager(), "fragmentTimeoutDialog");
			mCurrentState = DIALOG_TYPE.REQUEST_TIMEOUT;
			isUserRequest = false;
		}
	}
	
	@Override
	public void showMaxCallDurationReachedDialog(FragmentActivity activity,
			DialogInterface.OnClickListener onClickListener) {
		
		if (mDialog == null) {
			mDialog = DialogFragmentUtil.createCherryDialog(
					activity.getString(R.string.dialog_max_call_duration_title), 
					activity.getString(R.string.dialog_max_call_duration_text)
			);
			
			mDialog.setCancelable(false);
			mDialog.setPositiveButton(activity.getString(android.R.string.ok), onClickListener);
			mDialog.show(activity.getSupportFragmentManager(), "fragmentMaxCallDurationDialog");
			mCurrentState = DIALOG_TYPE.MAX_CALL_DURATION;
			isUserRequest = false;
		}
	}
		
	@Override
	public void dismissAllowingStateLoss() {
		if (mDialog != null) {
			mDialog.dismissAllowingStateLoss();
			mDialog = null;
			mCurrentState = DIALOG_TYPE.NONE;
			isUserRequest = false;
		}
	}
	
	@Override
	public void dismissAllowingStateLoss(DIALOG_TYPE typeToDismiss) {
		if ((mDialog != null) && (mCurrentState == typeToDismiss)) {
			mDialog.dismissAllowingStateLoss();
			mDialog = null;
			mCurrentState = DIALOG_TYPE.NONE;
			isUserRequest = false;
		}
	}
	
	@Override
	public void dismissNonRequestedDialog() {
		//if there is a dialog that was not requested by the user, dismiss it!
		if (mDialog != null && !isUserRequest) {
			mDialog.dismissAllowingStateLoss();
			mDialog = null;
			mCurrentState = DIALOG_TYPE.NONE;
			isUserRequest = false;
		}
	}
	
	@Override
	public void showUnauthorizedDialog(FragmentActivity activity, SipCode code, String title,
									DialogInterface.OnClickListener onPositiveClickListener) {
		if (mDialog == null) {
			mDialog = DialogFragmentUtil.createCherryDialog(
					title,
					SipUtils.getUserMessageForSipCode(activity, code.getCode())
				);
			
			mDialog.setPositiveButton(activity.getString(android.R.string.ok), onPositiveClickListener);
			mDialog.setCancelable(false);
			mDialog.show(activity.getSupportFragmentManager(), "fragmentUnauthorizedDialog");
			// State is recorded as NOT_VERIFIED, so a dismiss filtered on NOT_VERIFIED also closes
			// this dialog.
			mCurrentState = DIALOG_TYPE.NOT_VERIFIED;
			isUserRequest = false;
		}
	}
	
	/**
	 * Runs the unknown-code report off the main thread; takes a single string, the report message,
	 * as params[0].
	 */
	private class SendUnknownSipCodeTask extends AsyncTask<String, Void, Void> {

		/**
		 * Context for the crash manager; showSipErrorDialog passes the application context.
		 */
		private final Context mContext;
		
		public SendUnknownSipCodeTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// Any failure is caught and only logged, so reporting never reaches the caller or
			// shows up in the UI.
			try {
				// This will save the message string into the exception so the
				// library can send it over the wire as if it were a real exception.
				ExceptionHandler.saveException(
						new UnknownSipCodeException(params[0]),
						null
					);
				// Sends the saved stack traces, including the one just saved, to the crash
				// reporting service.
				CrashManager.submitStackTraces(mContext,
						new CrashManagerListener() {
							@Override
							public Boolean onCrashesFound() {
								// Returning true lets found reports be sent without asking the
								// user.
								return true;
							}
				});
			} catch (Exception e) {
				DebugLog.e("not able to send unknown sip code data");
			}
			return null;
		}
    }
	
	/**
	 * Carries the report text as its message so the crash library stores and sends it like a real
	 * exception.
	 */
	private class UnknownSipCodeException extends Exception {
		private static final long serialVersionUID = 1L;
		public UnknownSipCodeException() {
			super();
		}
		
		public UnknownSipCodeException(String description) {
			super(description);
		}
		
		public UnknownSipCodeException(String description, Throwable throwable) {
			super(description, throwable);
		}
	}

}
