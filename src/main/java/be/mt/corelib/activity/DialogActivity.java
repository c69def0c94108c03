/*
 * Shows a single dialog built from string resource ids and optional intents passed as extras, then
 * finishes itself. The static builders pack the title, message, button labels and follow-up
 * intents into an intent for this activity. onCreate reads them back into fields, and showDialog
 * builds the dialog from them. The button listeners may swap the pending intent held in
 * mDismissIntent, and the dismiss listener launches whatever is left there before finishing, so a
 * button's choice only takes effect through dismissal.
 */
package be.mt.corelib.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import be.mt.cherry.R;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.util.DialogFragmentUtil;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class DialogActivity extends SherlockFragmentActivity {
    public static final String EXTRA_TITLE_ID = "UserStatusMessageActivity.EXTRA_TITLE_ID";
    public static final String EXTRA_MESSAGE_ID = "UserStatusMessageActivity.EXTRA_MESSAGE_ID";
    public static final String EXTRA_DISMISS_INTENT = "UserStatusMessageActivity.EXTRA_DISMISS_INTENT";
    public static final String EXTRA_POSITIVE_INTENT = "UserStatusMessageActivity.EXTRA_POSITIVE_INTENT";
    public static final String EXTRA_NEGATIVE_INTENT = "UserStatusMessageActivity.EXTRA_NEGATIVE_INTENT";
    public static final String EXTRA_POSITIVE_TEXT = "UserStatusMessageActivity.EXTRA_POSITIVE_TEXT";
    public static final String EXTRA_NEGATIVE_TEXT = "UserStatusMessageActivity.EXTRA_NEGATIVE_TEXT";

    /**
     * Fragment-manager tag under which the dialog is shown.
     */
    private static final String FRAGMENT_DIALOG = "FRAGMENT_DIALOG";
    private String mTitle;
	private String mMessage;
	/**
	 * Intent started when the dialog closes. It starts as the dismiss extra and is replaced by a
	 * button's intent when that button is clicked.
	 */
	private Intent mDismissIntent;
	private Intent mPositiveIntent;
	private Intent mNegativeIntent;
	private String mPositiveText;
	private String mNegativeText;

	/**
	 * Runs before the dismiss listener, so the positive intent is stored first and dismissing then
	 * launches it. With no positive intent, the original dismiss intent, if any, still runs.
	 */
	private DialogInterface.OnClickListener mPositiveListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mPositiveIntent != null) {
				mDismissIntent = mPositiveIntent;
			}
			dialog.dismiss();
		}
	};

	private DialogInterface.OnClickListener mNegativeListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mNegativeIntent != null) {
				mDismissIntent = mNegativeIntent;
			}
			dialog.dismiss();
		}
	};

	/**
	 * Last step of every way out of the dialog, whether by button or by other dismissal: it starts
	 * the pending intent, if any, and always finishes the activity.
	 */
	private CherryDialogFragment.OnDismissListener mDismissListener = new CherryDialogFragment.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mDismissIntent != null) {
				startActivity(mDismissIntent);
			}
			finish();
		}
	};
	
	/**
	 * One-button dialog whose button label is R.string.ok.
	 */
	public static Intent getOkButtonIntent(Context c, int titleResID, int messageResId, Intent dismissAction, Intent positiveAction) {
		return getOneButtonIntent(c, titleResID, messageResId, R.string.ok, dismissAction, positiveAction);
	}

	public static Intent getOneButtonIntent(Context c, int titleResID, int messageResId, int positiveResID, Intent dismissAction, Intent positiveAction) {
		Intent intent = new Intent(c, DialogActivity.class);
		intent.putExtra(EXTRA_TITLE_ID, titleResID);
		intent.putExtra(EXTRA_MESSAGE_ID, messageResId);
		intent.putExtra(EXTRA_POSITIVE_TEXT, positiveResID);
		// The dismiss extra is written only when present, so getLaunchIntent can tell it is absent
		// and try its fallback key.
		if (dismissAction != null){
			intent.putExtra(EXTRA_DISMISS_INTENT, dismissAction);
		}
		// Written even when null. The key is then present but reads back null, which onCreate
		// treats the same as having no intent.
		intent.putExtra(EXTRA_POSITIVE_INTENT, positiveAction);
		return intent;
	}
	
	/**
	 * Builds the same extras as getOneButtonIntent plus a negative label and intent. Both buttons
	 * are shown because both label ids are always written.
	 */
	public static Intent getTwoButtonIntent(Context c, int titleResID, int messageResId, int positiveResID, int negativeResID, Intent dismissAction, Intent positiveAction, Intent negativeAction) {
		Intent intent = new Intent(c, DialogActivity.class);
		intent.putExtra(EXTRA_TITLE_ID, titleResID);
		intent.putExtra(EXTRA_MESSAGE_ID, messageResId);
		intent.putExtra(EXTRA_POSITIVE_TEXT, positiveResID);
		intent.putExtra(EXTRA_NEGATIVE_TEXT, negativeResID);
		if (dismissAction != null){
			intent.putExtra(EXTRA_DISMISS_INTENT, dismissAction);
		}
		intent.putExtra(EXTRA_POSITIVE_INTENT, positiveAction);
		intent.putExtra(EXTRA_NEGATIVE_INTENT, negativeAction);
		
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		mTitle = getTitle(extras);
		mMessage = getMessage(extras);		
		mPositiveText = getPossitiveText(extras);
		mNegativeText = getNegativeText(extras);
		// The button intents are read separately because they only override the dismiss intent
		// when their button is clicked.
		mDismissIntent = getLaunchIntent(extras);
		mPositiveIntent = getPossitiveIntent(extras);
		mNegativeIntent = getNegativeIntent(extras);
		
		showDialog();
	}
	
	/**
	 * A missing title or message falls back to an empty string, while missing button text below
	 * yields null, which showDialog takes to mean no button.
	 */
	private String getTitle(Bundle extras) {
		return (extras != null && extras.containsKey(EXTRA_TITLE_ID)) ? getString(extras.getInt(EXTRA_TITLE_ID)) : "";
	}

	private String getMessage(Bundle extras) {
		return (extras != null && extras.containsKey(EXTRA_MESSAGE_ID)) ? getString(extras.getInt(EXTRA_MESSAGE_ID)) : "";
	}
	
	private String getPossitiveText(Bundle extras) {
		return (extras != null && extras.containsKey(EXTRA_POSITIVE_TEXT)) ? getString(extras.getInt(EXTRA_POSITIVE_TEXT)) : null;
	}
	
	private String getNegativeText(Bundle extras) {
		return (extras != null && extras.containsKey(EXTRA_NEGATIVE_TEXT)) ? getString(extras.getInt(EXTRA_NEGATIVE_TEXT)) : null;
	}

	/**
	 * Prefers the dismiss extra and otherwise falls back to the "Call.EXTRA_SUMMARY_INTENT" key.
	 * Returns null when neither key is present or there are no extras.
	 */
	private Intent getLaunchIntent(Bundle extras) {
		Intent intent = null;
		if (extras != null) {
			if (extras.containsKey(EXTRA_DISMISS_INTENT)) {
				intent = extras.getParcelable(EXTRA_DISMISS_INTENT);
			} else if (extras.containsKey("Call.EXTRA_SUMMARY_INTENT")) {
				intent = extras.getParcelable("Call.EXTRA_SUMMARY_INTENT");
			}
		}
	
		return intent;
	}

	private Intent getPossitiveIntent(Bundle extras) {
		return (extras != null && extras.containsKey(EXTRA_POSITIVE_INTENT)) ? (Intent) extras.getParcelable(EXTRA_POSITIVE_INTENT) : null;
	}

	private Intent getNegativeIntent(Bundle extras) {
		return (extras != null && extras.containsKey(EXTRA_NEGATIVE_INTENT)) ? (Intent) extras.getParcelable(EXTRA_NEGATIVE_INTENT) : null;
	}

	
	/**
	 * Only labels that resolved to text get a button, so a dialog from getOneButtonIntent has just
	 * the positive button.
	 */
	private void showDialog() {
		CherryDialogFragment dialog = DialogFragmentUtil.createCherryDialog(mTitle, mMessage);
		if (mPositiveText != null) {
			dialog.setPositiveButton(mPositiveText, mPositiveListener);
		}
		if (mNegativeText != null) {
			dialog.setNegativeButton(mNegativeText, mNegativeListener);
		}
		dialog.setOnDismissListener(mDismissListener);
		dialog.show(getSupportFragmentManager(), FRAGMENT_DIALOG);
	}
}
