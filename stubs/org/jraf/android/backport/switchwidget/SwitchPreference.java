// Stand-in for org.jraf.android.backport.switchwidget.SwitchPreference of the switch backport library (no registry
// serves it): the platform SwitchPreference does the work.
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extending android.preference.SwitchPreference needs API level 14, where that class appeared,
 * while the backport brings its own preference and so also runs on older Android versions.
 */
public class SwitchPreference extends android.preference.SwitchPreference {

	public SwitchPreference(Context context) {
		super(context);
	}

	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
