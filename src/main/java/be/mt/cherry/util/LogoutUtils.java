/*
 * Offers three sign-out dialogs that all end in one private logout path: reset provisioning, start
 * the intent the reset returns, and finish the calling activity. showLogoutDialog lets the user
 * decline. logoutWithDialog allows no choice and passes a reason on. showSuspendedDialog signs out
 * only when a resource flag says so.
 */
package be.mt.cherry.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;

/**
 * Signing out: provisioning is reset and the login screen replaces the current one. Dialogs are
 * platform dialogs, as callers include preference screens.
 */
public class LogoutUtils {

	public static void logout(Activity activity) {
		// A null reason adds no extra to the login intent.
		logout(activity, null);
	}

	/**
	 * reason, when set, reaches the login screen as a boolean extra set to true.
	 */
	private static void logout(Activity activity, String reason) {
		Intent intent = BaseApplication.getProvisioningManager().reset();
		if (reason != null) {
			intent.putExtra(reason, true);
		}
		// The caller is finished right after the login screen starts, so the signed-out screen
		// leaves the back stack.
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Asks first; "no" keeps the user signed in.
	 */
	public static void showLogoutDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_logout_title)
				.setMessage(R.string.dialog_logout_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout(activity);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * The account can no longer be used: says why, then signs out. reason is one of
	 * "end_user_archived_or_deleted", "subscriber_user_disabled" and "subscriber_user_deleted"; it
	 * names the message string and is passed on to the login screen.
	 */
	public static void logoutWithDialog(final Activity activity, final String reason) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_subscriber_status_deleted_or_disabled_title)
				.setMessage(getReasonMessage(reason))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout(activity, reason);
					}
				})
				.show();
	}

	/**
	 * Example: subscriber_user_deleted picks its own string; null, an unknown reason and
	 * subscriber_user_disabled all fall through to the disabled message.
	 */
	private static int getReasonMessage(String reason) {
		if ("end_user_archived_or_deleted".equals(reason)) {
			return R.string.end_user_archived_or_deleted;
		}
		if ("subscriber_user_deleted".equals(reason)) {
			return R.string.subscriber_user_deleted;
		}
		return R.string.subscriber_user_disabled;
	}

	/**
	 * A suspended account may come back, so the user is only signed out when
	 * config_feature_logout_on_user_suspended says so. Otherwise OK closes the screen if
	 * finishActivity is set.
	 */
	public static void showSuspendedDialog(final Activity activity, final boolean finishActivity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.c8_5_dialog_usersuspended_title)
				.setMessage(R.string.sip_status_518)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read when OK is tapped, not when the dialog is built.
						if (activity.getResources().getBoolean(R.bool.config_feature_logout_on_user_suspended)) {
							logout(activity);
						} else if (finishActivity) {
							activity.finish();
						}
					}
				})
				.show();
	}
}
