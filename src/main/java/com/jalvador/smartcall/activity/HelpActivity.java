/*
 * Shows a list of help entries read from a string-array resource and opens a screen for the tapped
 * entry. The first three positions open the FAQ, the tour and the about screen.
 */
package com.jalvador.smartcall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import be.mt.cherry.activities.AboutActivity;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.corelib.activity.FaqActivity;
import be.mt.corelib.activity.TourActivity;

import com.jalvador.smartcall.R;

public class HelpActivity extends SherlockBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		iniLayout();
	}

	private void iniLayout() {
		// The click handler depends on the order of this array: positions 0, 1 and 2 must stay the
		// FAQ, tour and about entries.
		String[] listItems = getResources().getStringArray(R.array.help_items);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, listItems));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {

				// Taps on any position past 2 do nothing. Intents are built from the application
				// context rather than the activity.
				if (pos == 0)
					HelpActivity.this.startActivity(new Intent(HelpActivity.this
							.getApplicationContext(), FaqActivity.class));
				else if (pos == 1)
					HelpActivity.this
							.startActivity(new Intent(HelpActivity.this
									.getApplicationContext(),
									TourActivity.class));
				else if (pos == 2)
					HelpActivity.this
							.startActivity(new Intent(HelpActivity.this
									.getApplicationContext(),
									AboutActivity.class));
			}
		});
	}

}
