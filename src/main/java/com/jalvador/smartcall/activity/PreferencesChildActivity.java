/*
 * Shows the details of the Plan passed as a serializable intent extra. The plan name becomes the
 * action bar title. A preference screen is built with one category per description timeframe, each
 * listing its available options as tick preferences.
 */
package com.jalvador.smartcall.activity;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import be.mt.cherry.activities.base.SherlockBasePreferenceActivity;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.model.Plan;
import com.jalvador.smartcall.preference.TickPreference;

public class PreferencesChildActivity extends SherlockBasePreferenceActivity {

	public static final String INTENT_PLAN = "INTENT_PLAN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Plan plan = (Plan) getIntent().getSerializableExtra(INTENT_PLAN);

		// With no plan extra, or a plan without descriptions, no screen is built and the page
		// stays empty.
		if (plan != null) {
			getSupportActionBar().setTitle(plan.name);

			if (plan.description != null && !plan.description.isEmpty()) {

				PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
				for (Plan.Description description : plan.description) {
					PreferenceCategory cat = new PreferenceCategory(this);
					cat.setTitle(description.timeframe);
					screen.addPreference(cat);

					for (Plan.Description.Option option : description.options) {
						// Options marked unavailable are skipped, so a timeframe can show a
						// category with no entries.
						if (option.available) {
							TickPreference pref = new TickPreference(this);
							pref.setTitle(option.label);
							cat.addPreference(pref);
						}
					}
				}

				setPreferenceScreen(screen);

			}

		}

		setContentView(R.layout.preferences);
	}

}
