/*
 * Runs a sequence of diagnostic test fragments whose ids come from an array resource. Each resume
 * starts a DoctorTask that first initializes every test fragment on the UI thread, then runs the
 * tests one after another on a worker thread. The run stops at the first DoctorException or at
 * cancellation. A summary naming the failing fragment, or the last one after a full pass, is sent
 * through the application's support summary manager, and the task is cancelled on pause.
 */
package be.mt.corelib.doctor;

import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.SupportWizardSummary;

public class DoctorActivity extends SherlockBaseActivity
{

	private DoctorTask mDoctorTask;

	private int[]      mFragmentIds;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doctor);

		// Each entry of doctor_test_ids is a fragment id in the doctor layout, and the array order
		// is the order the tests run in.
		TypedArray typedArray = getResources().obtainTypedArray(R.array.doctor_test_ids);

		mFragmentIds = new int[typedArray.length()];
		for (int i = 0; i < mFragmentIds.length; i++)
		{
			// An entry that is not a resource id becomes 0.
			mFragmentIds[i] = typedArray.getResourceId(i, 0);
		}
		typedArray.recycle();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// An AsyncTask can execute only once, so a fresh task is built on every resume.
		mDoctorTask = new DoctorTask();
		mDoctorTask.execute();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// cancel(true) may interrupt the worker thread, and doInBackground also checks isCancelled
		// before each test.
		mDoctorTask.cancel(true);
	}

	private void initializeTasks()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		for (int id : mFragmentIds)
		{
			// The cast requires every listed id to be a DoctorTestFragment in the current layout.
			DoctorTestFragment fragment = (DoctorTestFragment) fragmentManager.findFragmentById(id);
			fragment.initialize();
		}
	}

	class DoctorTask extends AsyncTask<Void, Void, Boolean> implements DoctorTestFragment.TestDelegate {

		DoctorTestFragment mCurrentTask;

		private Handler    mHandler;

		@Override
		public Handler getHandler()
		{
			return mHandler;
		}

		@Override
		protected void onPreExecute()
		{
			// onPreExecute runs on the UI thread, so the Handler is bound to the main looper and
			// tests can post UI work through getHandler.
			mHandler = new Handler();
			initializeTasks();
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			for (int id : mFragmentIds)
			{
				try
				{
					if (!isCancelled())
					{
						mCurrentTask = (DoctorTestFragment) fragmentManager.findFragmentById(id);
						// runTest runs on the worker thread and signals failure by throwing
						// DoctorException.
						mCurrentTask.runTest(this);
					} else
					{
						return false;
					}
				} catch (DoctorException e)
				{
					new SendSummaryTask().execute(mCurrentTask.getTitle(), mCurrentTask.getMessage());
					return false;
				}
			}
			new SendSummaryTask().execute(mCurrentTask.getTitle(), mCurrentTask.getMessage());

			return true;
		}
	}

	class SendSummaryTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params)
		{
			SupportWizardSummary supportWizardSummary = new SupportWizardSummary(getApplicationContext());
			supportWizardSummary.failedTestName = params[0];
			// A null message is sent as an empty string.
			supportWizardSummary.extraFailedInfo = params[1] == null ? "" : params[1];
			BaseApplication.App.SupportSummaryManager.sendSupportWizzardSummary(supportWizardSummary);
			return null;
		}

	}
}
