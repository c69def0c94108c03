/*
 * Supplies a contact list view backed by a loader. getView must run first: it stores the context,
 * loader manager and loader id, builds the adapter and list, and starts ContactsCursorLoader with
 * no filter. filter then restarts the same loader with the text in its arguments. Load results are
 * swapped into the adapter. A tap passes the row's number to call, which either asks the call
 * manager for an intent or sends the configured outgoing-call intent.
 */
package be.mt.cherry.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.activities.MainActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.CallException;

/**
 * Builds the contact list: name over number type and number, one row per phone number. Tapping a
 * row calls the number the way the dial pad does.
 */
public class AllContactsViewProvider implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String ARG_FILTER = "AllContactsViewProvider.ARG_FILTER";

	private final ContactsCursorLoader.ContactFilterType mFilterType;
	private Context mContext;
	private LoaderManager mLoaderManager;
	private int mLoaderId;
	private SimpleCursorAdapter mAdapter;

	public AllContactsViewProvider(ContactsCursorLoader.ContactFilterType filterType) {
		mFilterType = filterType;
	}

	/**
	 * Returns the list and starts loading it with the given loader id.
	 */
	public View getView(Context context, LoaderManager loaderManager, ViewGroup parent, int loaderId) {
		mContext = context;
		mLoaderManager = loaderManager;
		mLoaderId = loaderId;

		mAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null, new String[] {
				Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Other columns return false so the adapter binds them itself; only the number
				// view is built here.
				if (columnIndex != cursor.getColumnIndex(Phone.NUMBER)) {
					return false;
				}
				// getTypeLabel gives the custom LABEL when the type is custom and the type's name
				// otherwise, so the second line reads the label, a space, then the number.
				CharSequence type = Phone.getTypeLabel(mContext.getResources(),
						cursor.getInt(cursor.getColumnIndex(Phone.TYPE)), cursor.getString(cursor.getColumnIndex(Phone.LABEL)));
				((TextView) view).setText(type + " " + cursor.getString(columnIndex));
				return true;
			}
		});

		ListView list = new ListView(context);
		list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) mAdapter.getItem(position);
				call(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
			}
		});

		loaderManager.initLoader(loaderId, null, this);
		return list;
	}

	/**
	 * Reloads the list keeping the rows whose name or number contains the text; "" shows all.
	 */
	public void filter(String filter) {
		Bundle args = new Bundle();
		args.putString(ARG_FILTER, filter);
		mLoaderManager.restartLoader(mLoaderId, args, this);
	}

	private void call(String number) {
		if (mContext.getResources().getBoolean(R.bool.config_feature_new_callmanager)) {
			try {
				mContext.startActivity(BaseApplication.App.CallManager.makeCall(number));
			} catch (CallException e) {
				if (e.getIntent() != null) {
					mContext.startActivity(e.getIntent());
				}
			}
		} else {
			Intent intent = new Intent(mContext.getString(R.string.config_outgoing_call_intent), Uri.parse("tel://"
					+ Uri.encode(number)));
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Same rule as the dial pad: full packet loss on the main screen marks bad voice quality.
			if (mContext instanceof MainActivity && ((MainActivity) mContext).getPacketLossPercentage() >= 100) {
				intent.putExtra("EXTRA_BAD_VQ", true);
			}
			mContext.startActivity(intent);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The first load has no arguments and therefore no filter; after filter() runs, the text
		// comes from the restart arguments.
		return new ContactsCursorLoader(mContext, mFilterType, args == null ? null : args.getString(ARG_FILTER));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader owns the cursor, so swapCursor is used and closing the old cursor is left to
		// the loader.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor here stops the adapter from reading a cursor the loader is about to
		// close.
		mAdapter.swapCursor(null);
	}
}
