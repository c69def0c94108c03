/*
 * Shows one fixed text screen: an HTML string resource rendered into a TextView built in code,
 * padded on all sides.
 */
package com.jalvador.smartcall.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvador.smartcall.R;

/**
 * Last intro screen, for users without a home phone plan: says the app needs one.
 */
public class IntroAccountActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		// Converts 16 dp to pixels for this screen's density, for example 32 px at density 2.0,
		// and the cast truncates any fraction.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		tv.setPadding(padding, padding, padding, padding);
		tv.setText(Html.fromHtml(getString(R.string.intro_account_text)));
		setContentView(tv);
	}
}
