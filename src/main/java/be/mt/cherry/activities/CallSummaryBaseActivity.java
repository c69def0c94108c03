/*
 * Base screen for rating a finished call passed in the EXTRA_CALL intent extra. onCreate reads the
 * summary and loads the rating reasons in the background. Subclasses set a rating and call
 * startCommentActivityForResult, and an OK result stores the chosen reason, sends the summary and
 * finishes. The send runs on a single AsyncTask, so it happens at most once per activity, whether
 * the comment result or onDestroy triggers it.
 */
package be.mt.cherry.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.corelib.activity.CallSummaryCommentActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.RatingReasonProvider;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.RatingReason;
import be.mt.corelib.model.RatingReasonStructure;
import be.mt.corelib.util.DebugLog;

import com.actionbarsherlock.app.ActionBar;

import java.io.IOException;

public abstract class CallSummaryBaseActivity extends SherlockBaseActivity {

	public static final String EXTRA_CALL = "CallSummaryActivity.EXTRA_CALL";

	private static final int MAX_RATING = 5;
	private static final int MIN_RATING = 0;
	private static final int REQUEST_CODE_COMMENT = 0;

	protected CallSummary mCallSummary;
	protected RatingReasonStructure ratingReasons;
	protected RatingReason selectedReason;
	/**
	 * Starts at -1, outside the clamped range, until setRating is called.
	 */
	private int rating = -1;
	/**
	 * An AsyncTask instance can execute only once; updateCallSummaryAsync checks its status, so
	 * repeated triggers do nothing.
	 */
	private final AsyncTask<Void, Void, Void> updateCallSumaryTask = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			mCallSummary.setQualityRating(rating);
			mCallSummary.setRatingReason(selectedReason.getReasonCode());
			// The reason's description is stored as the summary comment.
			mCallSummary.setComment(selectedReason.getDescription());
			BaseApplication.App.CallSummaryManager.sendCallSummary(mCallSummary);
			return null;
		}

	};

	protected int getRating() {
		return rating;
	}

	protected void setRating(int value) {
		// Clamps to 0..5, so setRating(7) stores 5 and setRating(-2) stores 0.
		rating = value;
		if (rating > MAX_RATING) {
			rating = MAX_RATING;
		}
		if (rating < MIN_RATING) {
			rating = MIN_RATING;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_COMMENT) {
			if (resultCode == Activity.RESULT_OK) {
				// Reads the reason returned by the comment screen under its result key.
				selectedReason = data.getParcelableExtra("CallSummaryCommentActivity.RESULT_SELECTED_REASON");
				updateCallSummaryAsync();
				finish();
			} else {
				onCommentDismissed();
			}
		}
	}

	/**
	 * Hook for subclasses, called when the comment screen returns without OK; does nothing by
	 * default.
	 */
	protected void onCommentDismissed() {
	}

	protected void startCommentActivityForResult(RatingReason[] reasonArray) {
		Intent i = new Intent(getApplicationContext(), CallSummaryCommentActivity.class);
		i.putExtra("CallSummaryCommentActivity.EXTRA_RATING", rating);
		i.putExtra("CallSummaryCommentActivity.EXTRA_RATING_REASONS", reasonArray);
		startActivityForResult(i, REQUEST_CODE_COMMENT);
	}

	protected void updateCallSummaryAsync() {
		if (updateCallSumaryTask.getStatus() == AsyncTask.Status.PENDING) {
			updateCallSumaryTask.execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
		}
		mCallSummary = (CallSummary) getIntent().getSerializableExtra(EXTRA_CALL);
		// Placeholder reason so the send task can read a code and a description even when no
		// comment is chosen.
		selectedReason = new RatingReason("", new int[] {}, "");
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// ratingReasons stays null if this throws IOException, and also until the load
					// finishes.
					ratingReasons = ((RatingReasonProvider) BaseApplication.App.Data.getProviderForData(RatingReasonStructure.class))
							.getRatingReasonStructure();
				} catch (IOException e) {
					DebugLog.d("Failde to get rating reasons", e);
				}
				return null;
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends the summary on destroy if it was not already sent, using whatever rating and
		// reason are current.
		updateCallSummaryAsync();
	}

	@Override
	public void onBackPressed() {
		// When rating is configured as mandatory, Back moves the task to the background instead of
		// finishing this screen.
		if (getResources().getBoolean(R.bool.config_feature_callrating_mendatory)) {
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}

}
