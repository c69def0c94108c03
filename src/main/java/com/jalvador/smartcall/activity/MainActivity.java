package com.jalvador.smartcall.activity;

import android.content.Intent;
import android.os.Bundle;

import be.mt.corelib.activity.FaqActivity;
import be.mt.corelib.activity.TourActivity;
import be.mt.corelib.doctor.DoctorActivity;

import com.actionbarsherlock.view.MenuItem;
import com.jalvador.smartcall.R;

public class MainActivity extends be.mt.cherry.activities.MainActivity {

	/**
	 * Boolean extra entry indicating whether to present the tour screen.
	 */
	public static final String KEY_SHOW_TOUR = "key_show_tour";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Increase the off screen page limit so the adapter's child views stay in scope.
		 */
		mViewPager.setOffscreenPageLimit(3);
	}
	
	/**
	 * Search is forwarded only while page 2 of the view pager is showing. On other pages,
	 * returning false swallows it.
	 */
	@Override
	public boolean onSearchRequested() {
    	/*
    	 * Search only allowed in the number list
    	 */
    	if (getViewPager().getCurrentItem() == 2) {
    		return super.onSearchRequested();
    	}
    	return false;
	}

	/**
	 * Handled items return true, and unknown ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.main_menu_faqs) {
			startActivity(new Intent(this, FaqActivity.class));
		} else if (item.getItemId() == R.id.main_menu_tour) {
			startActivity(new Intent(this, TourActivity.class));
		} else if (item.getItemId() == R.id.main_menu_troubleshooter) {
			startActivity(new Intent(this, DoctorActivity.class));
		} else if (item.getItemId() == R.id.main_menu_settings) {
			startActivity(new Intent(this, PreferencesActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The button is enabled after super runs, so this setting replaces whatever the base class
	 * set.
	 */
	@Override
	protected void receivedNetworkState(boolean hasNetwork) {
		super.receivedNetworkState(hasNetwork);
		// Enable the call button in any case in the dialer fragment.
	    mDialerFragment.setCallButtonEnabled(true);
	}

	@Override
	protected void startFlavourInit() {
		// disable the home button
		getSupportActionBar().setHomeButtonEnabled(false);
		// The tour opens only when the intent carries KEY_SHOW_TOUR as true. A missing extra
		// counts as false.
		boolean showTour = getIntent().getBooleanExtra(KEY_SHOW_TOUR, false);
		if (showTour) {
			startActivity(new Intent(getApplicationContext(), TourActivity.class));
		}
	}

	/**
	 * Minimize the app rather than navigating back.
	 */
	@Override
	public void onBackPressed() {
		// Passing true moves the task back even when this activity is not the task root.
		moveTaskToBack(true);
	}
}
