/*
 * Builds a single-choice ListView over entryNames and checks the row whose value matches the
 * stored one. A tap writes that row's value and dismisses; there is no confirm or cancel button.
 */
package be.mt.cherry.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import be.mt.cherry.Global;

import java.util.Arrays;

/**
 * Single-choice list for a preference kept in the app's preferences. The current value (or the
 * default) is checked; picking a row stores its value under the key and closes the dialog.
 */
public class CherryListPreferenceDialog extends AlertDialog {

	private final String mKey;
	private final String[] mEntryValues;
	private final ListView mList;

	public CherryListPreferenceDialog(Context context, String key, String defaultValue, String[] entryNames,
			String[] entryValues) {
		super(context);
		mKey = key;
		mEntryValues = entryValues;
		mList = new ListView(context);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// entryNames and entryValues are parallel: a row's position indexes both, so they need the
		// same length and order.
		mList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, entryNames));
		String current = Global.getPrefs(context).getString(key, defaultValue);
		// indexOf gives the first match, so duplicate values check the first row; a value not in
		// entryValues gives -1.
		mList.setItemChecked(Arrays.asList(entryValues).indexOf(current), true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences.Editor editor = Global.getPrefs(getContext()).edit();
				editor.putString(mKey, mEntryValues[position]);
				// commit writes before dismiss, so the value is saved by the time the dialog
				// closes.
				editor.commit();
				dismiss();
			}
		});
		setView(mList);
	}
}
