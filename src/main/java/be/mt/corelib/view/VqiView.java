/*
 * Abstract indicator with two entry points: setState takes a ready-made State, as
 * InCallVqiDefaultStrategy sends it, while manage leaves the mapping from a percentage to the
 * subclass.
 */
package be.mt.corelib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Voice quality indicator. Subclasses inflate their own children into this view; the
 * constructors set nothing, so subclass fields are not touched before they exist.
 */
public abstract class VqiView extends RelativeLayout {

	/**
	 * InCallVqiDefaultStrategy sets every value except VQI_NO_WIFI.
	 */
	public enum State {
		VQI_PENDING, VQI_GOOD, VQI_WARNING, VQI_BAD, VQI_CONNECTING, VQI_NO_WIFI
	}

	public VqiView(Context context) {
		super(context);
	}

	public VqiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the quality for a packet loss or quality percentage and the connection state.
	 */
	public abstract void manage(int qualityPercent, boolean isConnected);

	public abstract void setState(State state);
}
