/*
 * Runs the application's support wizard steps one after another on a background task and shows
 * each outcome as it arrives. mSteps is filled from the application before the list is built. The
 * task publishes one result per step, and mResults collects them in the same order, so result i
 * belongs to row i. Rows past the end show no icon or message. A BAD result stops the run once a
 * support summary naming that step has been sent. Leaving the screen cancels the task.
 */
package be.mt.cherry.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.cherry.supportwizard.TaskLinker;
import be.mt.cherry.supportwizard.WizardTask;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.SupportWizardSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the application's support wizard steps in order and shows each result as a coloured dot
 * with the step's message. It stops at the first failing step and sends a support summary naming
 * it.
 */
public class SupportWizardActivity extends SherlockBaseActivity {

	private final List<TaskLinker> mSteps = new ArrayList<TaskLinker>();
	private final List<WizardTask.Result> mResults = new ArrayList<WizardTask.Result>();
	private ArrayAdapter<TaskLinker> mAdapter;
	private WizardRun mRun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSteps.addAll(((BaseApplication) getApplication()).getTask().getTasks());
		mAdapter = new ArrayAdapter<TaskLinker>(this, android.R.layout.simple_list_item_2, android.R.id.text1, mSteps) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView title = (TextView) view.findViewById(android.R.id.text1);
				TextView message = (TextView) view.findViewById(android.R.id.text2);
				TaskLinker step = getItem(position);
				title.setText(step.getTitleResId());
				// Rows whose step has not run yet have no result and show only the title.
				WizardTask.Result result = position < mResults.size() ? mResults.get(position) : null;
				int messageResId = result != null ? step.getMessage(result) : 0;
				// A message id of 0 means the step has no message for that result.
				message.setText(messageResId != 0 ? getString(messageResId) : "");
				title.setCompoundDrawablesWithIntrinsicBounds(getIcon(result), 0, 0, 0);
				return view;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(mAdapter);
		setContentView(list);

		mRun = new WizardRun();
		mRun.execute();
	}

	@Override
	protected void onDestroy() {
		mRun.cancel(true);
		super.onDestroy();
	}

	/**
	 * Any result other than GOOD or OK, such as BAD, gets the busy icon; no result gets no icon.
	 */
	private static int getIcon(WizardTask.Result result) {
		if (result == null) {
			return 0;
		}
		switch (result) {
		case GOOD:
			return android.R.drawable.presence_online;
		case OK:
			return android.R.drawable.presence_away;
		default:
			return android.R.drawable.presence_busy;
		}
	}

	private class WizardRun extends AsyncTask<Void, WizardTask.Result, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			for (TaskLinker step : mSteps) {
				// Checked before each step, so cancelling in onDestroy stops the run between
				// steps.
				if (isCancelled()) {
					return null;
				}
				WizardTask.Result result = step.run(getApplicationContext());
				publishProgress(result);
				if (result == WizardTask.Result.BAD) {
					SupportWizardSummary summary = new SupportWizardSummary(getApplicationContext());
					summary.failedTestName = getString(step.getTitleResId());
					int messageResId = step.getMessage(result);
					summary.extraFailedInfo = messageResId != 0 ? getString(messageResId) : "";
					BaseApplication.App.SupportSummaryManager.sendSupportWizzardSummary(summary);
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(WizardTask.Result... results) {
			// Runs on the UI thread, so mResults only changes there and the adapter always sees a
			// consistent list.
			mResults.add(results[0]);
			mAdapter.notifyDataSetChanged();
		}
	}
}
