/*
 * Shows the descriptions of the rating reasons from the starting intent as a list. A tap returns
 * the matching RatingReason object to the caller under RESULT_SELECTED_REASON, with RESULT_OK.
 */
package be.mt.corelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import be.mt.corelib.model.RatingReason;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Lets the user pick the reason for a call rating from the reasons passed in. The picked reason is
 * the result; Back cancels.
 */
public class CallSummaryCommentActivity extends SherlockFragmentActivity {

	public static final String EXTRA_RATING_REASONS = "CallSummaryCommentActivity.EXTRA_RATING_REASONS";
	public static final String RESULT_SELECTED_REASON = "CallSummaryCommentActivity.RESULT_SELECTED_REASON";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is required: without it extras is null and the loop below throws.
		Parcelable[] extras = getIntent().getParcelableArrayExtra(EXTRA_RATING_REASONS);
		final RatingReason[] reasons = new RatingReason[extras.length];
		String[] descriptions = new String[extras.length];
		for (int i = 0; i < extras.length; i++) {
			// Every element must be a RatingReason; reasons and descriptions share indices, so a
			// row's position picks its reason.
			reasons[i] = (RatingReason) extras[i];
			descriptions[i] = reasons[i].getDescription();
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, descriptions));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The reason is sent back as a Parcelable, so the caller reads it with
				// getParcelableExtra.
				setResult(RESULT_OK, new Intent().putExtra(RESULT_SELECTED_REASON, (Parcelable) reasons[position]));
				finish();
			}
		});
		setContentView(list);
	}
}
