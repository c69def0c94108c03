// Stand-in for net.hockeyapp.android.internal.ExceptionHandler of the old HockeyApp crash reporter (no registry
// serves that API): saves a throwable as a ".stacktrace" report file in the app's files folder.
package net.hockeyapp.android.internal;

import net.hockeyapp.android.CrashManagerListener;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String SUFFIX = ".stacktrace";
	private static File sFilesPath;
	/** Reports saved before any CrashManager call told where files go. */
	private static final List<Throwable> sPending = new ArrayList<Throwable>();

	private final Thread.UncaughtExceptionHandler mDefault;
	private final CrashManagerListener mListener;

	public ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, CrashManagerListener listener) {
		mDefault = defaultHandler;
		mListener = listener;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		saveException(exception, mListener);
		if (mDefault != null) {
			mDefault.uncaughtException(thread, exception);
		}
	}

	public static synchronized void saveException(Throwable exception, CrashManagerListener listener) {
		if (sFilesPath == null) {
			sPending.add(exception);
			return;
		}
		File file = new File(sFilesPath, UUID.randomUUID().toString() + SUFFIX);
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			// Only the stack trace is written here and the listener goes unused, while the library
			// also writes app and device details above the trace and stores the details the
			// listener gives beside it.
			exception.printStackTrace(writer);
			writer.close();
		} catch (IOException e) {
			// the report is lost, as with the library
		}
	}

	public static synchronized void setFilesPath(File path) {
		sFilesPath = path;
		List<Throwable> pending = new ArrayList<Throwable>(sPending);
		sPending.clear();
		for (Throwable t : pending) {
			saveException(t, null);
		}
	}

	public static synchronized File[] getUnsent() {
		File[] files = sFilesPath == null ? null : sFilesPath.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(SUFFIX);
			}
		});
		return files == null ? new File[0] : files;
	}
}
