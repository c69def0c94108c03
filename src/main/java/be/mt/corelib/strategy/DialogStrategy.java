/*
 * Abstract set of call-screen dialogs: each show method takes the hosting FragmentActivity and the
 * listeners the dialog's buttons should call. DIALOG_TYPE names the dialogs, so the typed dismiss
 * overload can close one kind while the other closes whatever is showing.
 */
package be.mt.corelib.strategy;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;

import com.bw.sip.SipCode;

/**
 * The dialogs of the call screen.
 */
public abstract class DialogStrategy {

	public enum DIALOG_TYPE {
		NONE, HANDOVER_CONFIRM, CALLEE_HANGUP, NOT_VERIFIED, SIP_ERROR, REQUEST_TIMEOUT, MAX_CALL_DURATION
	}

	/**
	 * isUserRequest marks a handover the user asked for; dismissNonRequestedDialog leaves such a
	 * dialog open.
	 */
	public abstract void showHandoverConfirmationDialog(FragmentActivity activity, boolean isUserRequest,
			DialogInterface.OnClickListener onPositiveClickListener,
			DialogInterface.OnClickListener onNegativeClickListener,
			CompoundButton.OnCheckedChangeListener onSwitchChecked);

	public abstract void showCalleeHangupDialog(FragmentActivity activity,
			DialogInterface.OnClickListener onPositiveClickListener);

	public abstract void showNotVerifiedDialog(FragmentActivity activity, SipCode code, String title,
			DialogInterface.OnClickListener onPositiveClickListener);

	/**
	 * errorType is the class a SipErrorStrategy gave for the same code, so the dialog text can
	 * follow the class without mapping the code again.
	 */
	public abstract void showSipErrorDialog(FragmentActivity activity, SipCode code,
			SipErrorStrategy.ErrorType errorType, DialogInterface.OnClickListener onClickListener);

	public abstract void showRequestTimeoutDialog(FragmentActivity activity,
			DialogInterface.OnClickListener onPositiveClickListener);

	public abstract void showMaxCallDurationReachedDialog(FragmentActivity activity,
			DialogInterface.OnClickListener onClickListener);

	public abstract void showUnauthorizedDialog(FragmentActivity activity, SipCode code, String title,
			DialogInterface.OnClickListener onPositiveClickListener);

	public abstract void dismissAllowingStateLoss();

	public abstract void dismissAllowingStateLoss(DIALOG_TYPE typeToDismiss);

	/**
	 * Closes the open dialog unless the user asked for it.
	 */
	public abstract void dismissNonRequestedDialog();
}
