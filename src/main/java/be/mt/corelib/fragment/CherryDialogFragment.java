/*
 * Setters store their values in fields, so the fragment can be configured before it is shown;
 * onCreateDialog then builds the whole view in code from those fields. Only the spinner and the
 * two buttons are kept as views afterwards. Those setters also update a dialog already showing,
 * while title, message and content view take effect only at the next build.
 */
package be.mt.corelib.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's dialog: title, message, optional spinner and custom body, and up to two buttons built
 * in code. A button with a listener leaves closing to that listener; a button without one just
 * closes the dialog. Setting a button again replaces it, also while the dialog shows.
 */
public class CherryDialogFragment extends DialogFragment {

	public interface OnDismissListener {
		void onDismiss(DialogInterface dialog);
	}

	public interface OnCancelListener {
		void onCancel(DialogInterface dialog);
	}

	private String mTitle;
	private String mMessage;
	private View mContentView;
	private boolean mShowProgress;
	/**
	 * Null until onCreateDialog; after that it is the view that setShowIndeterminateProgress
	 * updates directly.
	 */
	private ProgressBar mProgress;
	private String mPositiveText;
	private String mNegativeText;
	private DialogInterface.OnClickListener mPositiveListener;
	private DialogInterface.OnClickListener mNegativeListener;
	/**
	 * Both buttons are created on every build; updateButton hides whichever has no text.
	 */
	private Button mPositiveButton;
	private Button mNegativeButton;
	private OnDismissListener mOnDismissListener;
	private OnCancelListener mOnCancelListener;

	public CherryDialogFragment() {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setContentView(View view) {
		mContentView = view;
	}

	public void setShowIndeterminateProgress(boolean show) {
		mShowProgress = show;
		// Before the dialog is built only the field is set, and onCreateDialog applies it.
		if (mProgress != null) {
			mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		mPositiveText = text;
		mPositiveListener = listener;
		// Before the dialog is built the button is null and is skipped; onCreateDialog applies the
		// stored text later.
		updateButton(mPositiveButton, text);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		mNegativeText = text;
		mNegativeListener = listener;
		updateButton(mNegativeButton, text);
	}

	/**
	 * Null until the dialog is built.
	 */
	public Button getPositiveButton() {
		return mPositiveButton;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener) {
		mOnCancelListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		Dialog dialog = new Dialog(context);
		if (mTitle != null) {
			dialog.setTitle(mTitle);
		} else {
			// Without a title the title bar is removed; this has to happen before setContentView.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// 16 dp converted to pixels; for example, density 2.0 gives 32 px of padding on every
		// side.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		if (mMessage != null) {
			TextView message = new TextView(context);
			message.setText(mMessage);
			layout.addView(message);
		}
		// Always added; only its visibility follows mShowProgress, so the spinner can be switched
		// on later.
		mProgress = new ProgressBar(context);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(mShowProgress ? View.VISIBLE : View.GONE);
		layout.addView(mProgress);
		if (mContentView != null) {
			// A view can have only one parent, so the content view is detached from an earlier
			// dialog's layout when the dialog is built again.
			if (mContentView.getParent() != null) {
				((ViewGroup) mContentView.getParent()).removeView(mContentView);
			}
			layout.addView(mContentView);
		}
		LinearLayout buttons = new LinearLayout(context);
		// The negative button is added first, so it sits left of the positive one.
		mNegativeButton = createButton(context, buttons, DialogInterface.BUTTON_NEGATIVE);
		mPositiveButton = createButton(context, buttons, DialogInterface.BUTTON_POSITIVE);
		updateButton(mNegativeButton, mNegativeText);
		updateButton(mPositiveButton, mPositiveText);
		layout.addView(buttons);
		dialog.setContentView(layout);
		return dialog;
	}

	private Button createButton(Context context, LinearLayout parent, final int which) {
		Button button = new Button(context);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is looked up at click time, so a listener set after the dialog was
				// built still applies.
				DialogInterface.OnClickListener listener = which == DialogInterface.BUTTON_POSITIVE ? mPositiveListener
						: mNegativeListener;
				if (listener != null) {
					listener.onClick(getDialog(), which);
				} else {
					// dismissAllowingStateLoss also works after the activity has saved its state.
					dismissAllowingStateLoss();
				}
			}
		});
		// Equal weights split the row; a hidden button frees its space for the other.
		parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private void updateButton(Button button, String text) {
		if (button != null) {
			button.setText(text);
			// Null text hides the button.
			button.setVisibility(text != null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}
}
