// Stand-in for net.hockeyapp.android.CrashManager of the old HockeyApp crash reporter (no registry serves that
// API). Nothing goes over the network: reports stay in the app's files folder, and sending one only marks it sent.
package net.hockeyapp.android;

import android.content.Context;

import net.hockeyapp.android.internal.ExceptionHandler;

import java.io.File;

public class CrashManager {

	/** Catches uncaught exceptions from now on and sends saved reports if the listener agrees. */
	public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
		ExceptionHandler.setFilesPath(context.getFilesDir());
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current, listener));
		}
		// If the listener is null or declines, nothing more happens here, while the library would
		// then ask the user in a dialog whether to send the reports.
		if (hasStackTraces(context) > 0 && listener != null && Boolean.TRUE.equals(listener.onCrashesFound())) {
			submitStackTraces(context, listener);
		}
	}

	/** Number of saved reports not sent yet. */
	public static int hasStackTraces(Context context) {
		ExceptionHandler.setFilesPath(context.getFilesDir());
		return ExceptionHandler.getUnsent().length;
	}

	/** Marks every saved report as sent; the files stay on the device with the ".sent" suffix. */
	public static void submitStackTraces(Context context, CrashManagerListener listener) {
		ExceptionHandler.setFilesPath(context.getFilesDir());
		for (File report : ExceptionHandler.getUnsent()) {
			report.renameTo(new File(report.getPath() + ".sent"));
		}
	}
}
