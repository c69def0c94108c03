/*
 * Lists roster entries in a simple two-line list and opens over the lock screen. The adapter reads
 * the shared mEntries list and shows each entry's user on the first line. An options menu offers
 * two named actions, which are routed by item title.
 */
package be.mt.corelib.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.jivesoftware.smack.RosterEntry;

public class PresencingActivityTest extends SherlockListActivity {
	/**
	 * Returning false leaves long presses unconsumed, so they fall through to normal handling.
	 */
	AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return false;
		}
	};
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for each position, and only text1 is filled.
			View result = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			TextView text1 = (TextView) result.findViewById(android.R.id.text1);
			TextView view = (TextView) result.findViewById(android.R.id.text2);
			RosterEntry entry = mEntries.get(position);
			text1.setText(entry.getUser());
			return result;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the adapter can be attached before any entries
			// exist.
			return mEntries == null ? 0 : mEntries.size();
		}
	};
	private ArrayList<RosterEntry> mEntries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// These flags turn the screen on and show the window over the keyguard, dismissing the
		// keyguard if it is not secure.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setListAdapter(mAdapter);
		getListView().setOnItemLongClickListener(mLongClickListener);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("sendCachedSummaries");
		menu.add("add");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The titles match the two items added in onCreateOptionsMenu. Any other item goes to the
	 * superclass, and true marks the two local items as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getTitle() == "sendCachedSummaries") {
			refresh();
		} else if (item.getTitle() == "add") {
			addRosterEntry();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void refresh() {
	}

	private void addRosterEntry() {
	}
}
