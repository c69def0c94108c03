// Stand-in for org.jraf.android.backport.switchwidget.Switch of the switch backport library (no registry serves
// it): the platform Switch does the work.
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extending android.widget.Switch needs API level 14, where that class appeared, while the
 * backport draws its own switch and so also runs on older Android versions.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
