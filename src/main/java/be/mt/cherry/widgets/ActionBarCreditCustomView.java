/*
 * A TextView that shows the stored credit time from CreditUtils, filled at construction. Nothing
 * in the class refreshes it, so callers call update after new credit data arrives.
 */
package be.mt.cherry.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.util.CreditUtils;

/**
 * Action bar text with the time of credit left, as last fetched from the server.
 */
public class ActionBarCreditCustomView extends TextView {

	public ActionBarCreditCustomView(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		update();
	}

	/**
	 * Shows the stored credit again.
	 */
	public void update() {
		String timeLeft = CreditUtils.getCreditExpirationTime(getContext());
		// Null or empty text shows the no-time-left string.
		setText(TextUtils.isEmpty(timeLeft) ? getContext().getString(R.string.credit_duration_no_time_left) : timeLeft);
	}
}
