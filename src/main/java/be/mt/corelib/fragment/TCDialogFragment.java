/*
 * A dialog for the terms that opens with its indeterminate spinner on; setTCLoaded(true) hides the
 * spinner and setTCLoaded(false) shows it again.
 */
package be.mt.corelib.fragment;

/**
 * Terms and conditions dialog. A spinner shows until the terms page has loaded.
 */
public class TCDialogFragment extends CherryDialogFragment {

	public TCDialogFragment() {
		setShowIndeterminateProgress(true);
	}

	public void setTCLoaded(boolean loaded) {
		setShowIndeterminateProgress(!loaded);
	}
}
