/*
 * Only forwards each constructor to ToggleButton, so a click flips the checked state; the three
 * constructors let it be created in code or inflated from layout XML.
 */
package be.mt.corelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * The in-call handover button, a toggle like the other call controls. The in-call VQI strategy may
 * animate it; a click clears the animation.
 */
public class HandoverButton extends ToggleButton {

	public HandoverButton(Context context) {
		super(context);
	}

	public HandoverButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HandoverButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
