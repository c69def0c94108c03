/*
 * Builds a plain Dialog in a full-screen black theme whose only content is a black view, so
 * nothing of the activity shows through.
 */
package be.mt.corelib.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Covers the whole screen in black, e.g. while the phone is held to the ear.
 */
public class BlackScreenDialogFragment extends DialogFragment {

	/**
	 * Fragments are recreated through a public no-argument constructor.
	 */
	public BlackScreenDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View black = new View(getActivity());
		black.setBackgroundColor(Color.BLACK);
		dialog.setContentView(black);
		return dialog;
	}
}
