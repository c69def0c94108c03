/*
 * Runs the app end to end from a plain main method. main runs the single launch test through
 * JUnit, prints each failure's trace and exits with 0 on success or 1 on failure. launch starts
 * the Backend and follows the chain of started activities from the launcher intent. It prints each
 * screen's visible texts and taps Sign in on the welcome screen, until a screen starts nothing
 * more.
 */
package com.jalvador.smartcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvador.smartcall.provisioning.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

/**
 * Starts the app in its host (README): Robolectric creates the application from the manifest, the launcher
 * activity is launched with the stand-in backend running, and each screen it leads to is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Running through JUnitCore lets the RobolectricTestRunner build the application and the
		// Android environment that launch needs.
		Result result = new JUnitCore().run(Request.method(Start.class, "launch"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Backend.start(Backend.DEFAULT_PORT);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		while (intent != null) {
			// The class named in the intent's component is loaded by reflection and must be an
			// Activity subclass.
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
			print(activity.getWindow().getDecorView());
			if (activity instanceof WelcomeActivity) {
				// the user taps "Sign in"
				activity.findViewById(R.id.btn_sign_in).performClick();
			}
			// Only the next activity this screen started is followed. A null ends the loop, and
			// Backend is stopped after it.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		Backend.stop();
	}

	private static void print(View view) {
		// A hidden view and everything under it are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text field shows its hint instead, so input boxes still print what they ask
			// for.
			CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
			if (!TextUtils.isEmpty(shown)) {
				System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
