/*
 * Builds the rating screen in code. The user's star choice goes either to the comment screen with
 * the matching reasons or straight to sending the summary. The reasons come from the base class's
 * ratingReasons, kept when their ratings list contains the chosen rating.
 */
package be.mt.cherry.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import be.mt.corelib.model.RatingReason;

import java.util.ArrayList;
import java.util.List;

/**
 * Rating screen after a call: zero to five stars. When the server offers reasons for the chosen
 * rating the user picks one next; otherwise the rating is sent at once.
 */
public class CallSummaryActivity extends CallSummaryBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RatingBar ratingBar = new RatingBar(this);
		ratingBar.setNumStars(5);
		// With a step of one, the rating is always a whole number, so the int cast below loses
		// nothing.
		ratingBar.setStepSize(1);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
				// Changes made in code are ignored; only a touch rates the call.
				if (fromUser) {
					onRated((int) rating);
				}
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	private void onRated(int stars) {
		setRating(stars);
		RatingReason[] reasons = getReasonsFor(getRating());
		if (reasons.length > 0) {
			startCommentActivityForResult(reasons);
		} else {
			updateCallSummaryAsync();
			finish();
		}
	}

	/**
	 * The reasons offered for the rating; none while they are not loaded.
	 */
	private RatingReason[] getReasonsFor(int rating) {
		List<RatingReason> result = new ArrayList<RatingReason>();
		if (ratingReasons != null && ratingReasons.getRatingReasons() != null) {
			for (RatingReason reason : ratingReasons.getRatingReasons()) {
				for (int i = 0; reason.ratings != null && i < reason.ratings.length; i++) {
					if (reason.ratings[i] == rating) {
						result.add(reason);
						// Stopping at the first match means a reason that lists the same rating
						// twice is added once; for example, ratings {2, 2} with rating 2 adds it
						// one time.
						break;
					}
				}
			}
		}
		return result.toArray(new RatingReason[result.size()]);
	}
}
