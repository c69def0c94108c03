/*
 * An AlertDialog whose only addition is a positive-button setter that takes a string resource id,
 * resolved to text once when called.
 */
package be.mt.cherry.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A plain message dialog for screens that cannot host a dialog fragment. A button closes the
 * dialog after running its listener, if any.
 */
public class CherryDialog extends AlertDialog {

	public CherryDialog(Context context) {
		super(context);
	}

	public void setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_POSITIVE, getContext().getString(textResId), listener);
	}
}
