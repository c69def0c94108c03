/*
 * Builds a one-row-per-entry list of the roster entries that a subclass's isShown accepts. The
 * adapter is rebuilt from the message manager's roster every time the fragment resumes, so the
 * rows follow roster changes between visits.
 */
package be.mt.cherry.fragments;

import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import be.mt.corelib.application.BaseApplication;

import org.jivesoftware.smack.RosterEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the presence roster entries a subclass picks, refreshed on every resume. The list is empty
 * while presence is not connected.
 */
abstract class RosterRequestsFragment extends ListFragment {

	/**
	 * Called once per roster entry on each resume; true adds a row showing the entry's name, or
	 * its user when the name is null.
	 */
	protected abstract boolean isShown(RosterEntry entry);

	@Override
	public void onResume() {
		super.onResume();
		List<String> users = new ArrayList<String>();
		Collection<RosterEntry> entries = BaseApplication.App.MessageManager != null ? BaseApplication.App.MessageManager
				.getRosterEntries() : null;
		if (entries != null) {
			for (RosterEntry entry : entries) {
				if (isShown(entry)) {
					users.add(entry.getName() != null ? entry.getName() : entry.getUser());
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, users));
	}
}
