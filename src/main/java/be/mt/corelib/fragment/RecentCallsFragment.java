package be.mt.corelib.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import be.mt.cherry.R;
import be.mt.cherry.activities.MainActivity;
import be.mt.cherry.devices.Device;
import be.mt.corelib.adapter.RecentCallAdapter;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.util.DebugLog;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Shows the device call log, newest first, through a CursorLoader and a RecentCallAdapter. The
 * loader is destroyed and recreated on every resume, so the list is queried again each time, with
 * a spinner shown until the cursor arrives. Tapping a row calls its number, either through the
 * application's CallManager or through an outgoing-call intent, depending on a boolean resource.
 */
public class RecentCallsFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final int LOADER_LOAD = 1;

	private ListView list;
	private RecentCallAdapter adapter;
	private View emptyLabel;
	private ProgressBar mLoadingSpinner;
	private CursorLoader mCursorLoader;

	/**
	 * Used both as the query projection and as the adapter's column list.
	 */
	private String[] strFields = new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER,
			CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE,
			CallLog.Calls.DATE, CallLog.Calls.DURATION };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recentcallsbase, container, false);
		list = (ListView) view.findViewById(android.R.id.list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				// The adapter item is the cursor moved to the tapped row.
				Cursor cursor = (Cursor) adapter.getItem(position);
				String number = cursor.getString(cursor
						.getColumnIndex(CallLog.Calls.NUMBER));

				// Rows whose number is "-1" or "-2" do nothing when tapped.
				if (!number.equals("-1") && !number.equals("-2")) {
					if (getResources().getBoolean(
							R.bool.config_feature_new_callmanager)) {
						callNew(number);
					} else {
						Intent intent = new Intent();
						intent.setAction(getString(R.string.config_outgoing_call_intent));
						intent.setData(Uri.parse("tel://" + Uri.encode(number)));
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

						try {
							int percentage = ((MainActivity) getActivity())
									.getPacketLossPercentage();

							// The bad-voice-quality extra is set only at a reported packet loss of
							// 100 or more; outside MainActivity the cast fails and the intent is
							// sent without it.
							if (percentage != -1 && percentage >= 100) {
								intent.putExtra(
										"EXTRA_BAD_VQ",
										true);
							}
						} catch (ClassCastException e) {
							DebugLog.e("ClassCastException", e);
						}

						startActivity(intent);
					}
				}
			}
		});

		emptyLabel = view.findViewById(android.R.id.empty);
		mLoadingSpinner = (ProgressBar) view.findViewById(R.id.list_load);
		// Starts with a null cursor; onLoadFinished supplies the data.
		adapter = new RecentCallAdapter(getActivity(),
				android.R.layout.simple_list_item_1, null, strFields,
				new int[] { android.R.id.text1 }, 0);
		list.setAdapter(adapter);

		return view;
	}

	private void callNew(String number) {
		try {
			Intent intent = BaseApplication.App.CallManager.makeCall(number);
			startActivity(intent);
			// Unlike the dialer, a CallException also finishes the activity, after starting any
			// intent the exception carries.
			getActivity().finish();
		} catch (CallException e) {
			Intent intent = e.getIntent();
			if (intent != null) {
				startActivity(intent);
			}
			getActivity().finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Destroying the loader first forces a fresh query, because initLoader alone would reuse
		// an existing loader and its data.
		getLoaderManager().destroyLoader(LOADER_LOAD);
		getLoaderManager().initLoader(LOADER_LOAD, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// The list and empty label are hidden and the spinner shown until a cursor arrives.
		list.setVisibility(View.GONE);
		emptyLabel.setVisibility(View.GONE);
		mLoadingSpinner.setVisibility(View.VISIBLE);

		// On other devices the selection and arguments stay null, so every call-log row is
		// returned.
		String customFilterParams = null;
		String[] customFilterArgs = null;

		if (Device.hasTouchWiz(getActivity())) {
			// TouchWiz call logs are filtered on their logtype column
			customFilterParams = "logtype = ?";
			customFilterArgs = new String[] { "100" };
		}

		// Ordered by date descending so the newest calls come first.
		mCursorLoader = new CursorLoader(getActivity()
				.getApplicationContext(), CallLog.Calls.CONTENT_URI, strFields,
				customFilterParams, customFilterArgs, CallLog.Calls.DATE
						+ " DESC");

		return mCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// A null cursor leaves the spinner showing.
		if (cursor != null) {
			adapter.changeCursor(cursor);
			// With no rows the empty label appears and the list stays hidden.
			if (cursor.getCount() == 0) {
				emptyLabel.setVisibility(View.VISIBLE);
			} else {
				emptyLabel.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
			}
			mLoadingSpinner.setVisibility(View.GONE);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// The adapter drops the old cursor, and the views return to the loading state.
		adapter.changeCursor(null);
		mLoadingSpinner.setVisibility(View.VISIBLE);
		emptyLabel.setVisibility(View.GONE);
		list.setVisibility(View.GONE);
	}
}
