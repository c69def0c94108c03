/*
 * Subclasses supply only doRunTest, getTitle and getMessage. runTest wraps doRunTest with view
 * updates posted to the delegate's handler, and onCreateView must have built the views before
 * initialize or runTest touch them.
 */
package be.mt.corelib.doctor.tests;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.corelib.doctor.DoctorException;
import be.mt.corelib.doctor.DoctorTestFragment;

/**
 * A test shown as one row: its title, a spinner while it runs, then a tick or a cross with the
 * test's message below.
 */
public abstract class SimpleTest extends DoctorTestFragment {

	private TextView mTitle;
	private ProgressBar mProgress;
	private ImageView mResult;
	private TextView mMessage;

	/** Runs on a background thread; throws when the test fails. */
	protected abstract void doRunTest() throws DoctorException;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		mTitle = new TextView(context);
		// Width 0 with weight 1 lets the title take the space the spinner and icon leave.
		row.addView(mTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		row.addView(mProgress);
		mResult = new ImageView(context);
		row.addView(mResult);

		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(row);
		mMessage = new TextView(context);
		view.addView(mMessage);
		return view;
	}

	@Override
	public void initialize() {
		mTitle.setText(getTitle());
		// Hides the spinner, clears the icon and hides the message.
		show(false, 0, null);
	}

	@Override
	public void runTest(TestDelegate delegate) throws DoctorException {
		// Shows the spinner before the test starts. The failure icon is posted before the
		// exception is rethrown, so the caller still receives the failure.
		post(delegate, true, 0);
		try {
			doRunTest();
		} catch (DoctorException e) {
			post(delegate, false, android.R.drawable.ic_delete);
			throw e;
		}
		post(delegate, false, R.drawable.tick_icon);
	}

	private void post(TestDelegate delegate, final boolean running, final int resultIcon) {
		// getMessage is read on the test thread at post time, so the row shows the message of this
		// run even if it changes before the runnable executes. While the test runs there is no
		// message.
		final String message = running ? null : getMessage();
		delegate.getHandler().post(new Runnable() {

			@Override
			public void run() {
				show(running, resultIcon, message);
			}
		});
	}

	private void show(boolean running, int resultIcon, String message) {
		mProgress.setVisibility(running ? View.VISIBLE : View.GONE);
		// Resource 0 clears the icon.
		mResult.setImageResource(resultIcon);
		mMessage.setText(message);
		mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}
}
