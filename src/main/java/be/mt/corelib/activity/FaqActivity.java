/*
 * Shows the FAQ in an expandable list. An AsyncTask refreshes the provider's copy off the UI
 * thread, then onPostExecute hands the items to show. show turns each item into a group map keyed
 * by TITLE and its entries into child maps keyed by QUESTION and ANSWER. A fresh activity, such as
 * after rotation, starts another refresh.
 */
package be.mt.corelib.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.FaqProvider;
import be.mt.corelib.model.Entry;
import be.mt.corelib.model.Faq;
import be.mt.corelib.model.FaqItem;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The FAQ: its titled groups expand to their questions and answers. The copy is refreshed from the
 * server on every opening; without a connection the stored copy shows.
 */
public class FaqActivity extends SherlockBaseActivity {

	private static final String TITLE = "title";
	private static final String QUESTION = "question";
	private static final String ANSWER = "answer";

	private ExpandableListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ExpandableListView(this);
		setContentView(mList);

		new AsyncTask<Void, Void, Faq>() {

			@Override
			protected Faq doInBackground(Void... params) {
				FaqProvider provider = BaseApplication.App.Data.getProvider(FaqProvider.class);
				try {
					// A failed refresh is only logged, and the data is read either way.
					provider.refresh();
				} catch (IOException e) {
					DebugLog.e("Could not refresh the FAQ", e);
				}
				return provider.getData();
			}

			@Override
			protected void onPostExecute(Faq faq) {
				// faq must not be null here; a null item list shows as an empty FAQ.
				show(faq.faq != null ? faq.faq : new ArrayList<FaqItem>());
			}
		}.execute();
	}

	/**
	 * groups and children are parallel lists: index i of each belongs to item i, as the adapter
	 * requires. An item with null entries still gets an empty child list, which keeps them
	 * aligned.
	 */
	private void show(List<FaqItem> items) {
		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> children = new ArrayList<List<Map<String, String>>>();
		for (FaqItem item : items) {
			Map<String, String> group = new HashMap<String, String>();
			group.put(TITLE, item.title);
			groups.add(group);
			List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
			if (item.entries != null) {
				for (Entry entry : item.entries) {
					Map<String, String> child = new HashMap<String, String>();
					child.put(QUESTION, entry.question);
					child.put(ANSWER, entry.answer);
					entries.add(child);
				}
			}
			children.add(entries);
		}
		mList.setAdapter(new SimpleExpandableListAdapter(this, groups, android.R.layout.simple_expandable_list_item_1,
				new String[] { TITLE }, new int[] { android.R.id.text1 }, children, android.R.layout.simple_list_item_2,
				new String[] { QUESTION, ANSWER }, new int[] { android.R.id.text1, android.R.id.text2 }) {

			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
					ViewGroup parent) {
				// The base adapter reuses convertView, so the color and the multi-line setting are
				// applied on every call, not only to new rows.
				View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
				TextView answer = (TextView) view.findViewById(android.R.id.text2);
				// getResources here is the activity's, so the answer color comes from the app's
				// resources.
				answer.setTextColor(getResources().getColor(R.color.faq_entry_text_color));
				answer.setSingleLine(false);
				return view;
			}
		});
	}
}
