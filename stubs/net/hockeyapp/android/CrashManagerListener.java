// Stand-in for net.hockeyapp.android.CrashManagerListener of the old HockeyApp crash reporter (no registry serves
// that API): the callback that decides whether found crash reports are sent.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

	/** Called when saved reports exist; true sends them without asking. */
	public Boolean onCrashesFound() {
		return false;
	}
}
