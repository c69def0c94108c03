/*
 * Result is declared best to worst, and TaskLinker compares ordinals, so reordering its constants
 * changes which result wins.
 */
package be.mt.cherry.supportwizard;

import android.content.Context;

/**
 * One check of the support wizard. Subclasses need a public no-arg constructor: TaskLinker creates
 * them from their class. run blocks, so it must not be called on the UI thread.
 */
public abstract class WizardTask {

	public enum Result {
		GOOD, OK, BAD
	}

	public abstract Result run(Context context);
}
