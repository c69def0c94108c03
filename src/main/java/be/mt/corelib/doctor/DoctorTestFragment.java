/*
 * Subclasses build their own view, reset it in initialize and do their work in runTest. View
 * changes go through the delegate's handler because runTest does not run on the UI thread;
 * getTitle and getMessage supply the texts shown.
 */
package be.mt.corelib.doctor;

import android.os.Handler;
import android.support.v4.app.Fragment;

/**
 * One troubleshooter test, placed in layout doctor. DoctorActivity calls initialize() on the UI
 * thread, then runTest() on a background thread.
 */
public abstract class DoctorTestFragment extends Fragment {

	public interface TestDelegate {
		/** Bound to the UI thread: tests update their views through it. */
		Handler getHandler();
	}

	/** Resets the test's view before a run. */
	public abstract void initialize();

	/** Blocking; throws when the test fails. */
	public abstract void runTest(TestDelegate delegate) throws DoctorException;

	public abstract String getTitle();

	/** Why the test failed, or null. */
	public abstract String getMessage();
}
