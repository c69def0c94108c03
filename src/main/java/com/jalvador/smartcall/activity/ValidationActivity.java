/*
 * Shows a validation screen with its action bar hidden and a single button that opens
 * MainActivity.
 */
package com.jalvador.smartcall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvador.smartcall.R;

public class ValidationActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set UI Layout
		setContentView(R.layout.validation_activity);
		getSupportActionBar().hide();

		iniLayout();
	}

	private void iniLayout() {

		Button validationBtn = (Button) findViewById(R.id.btn_make_calls);

		validationBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValidationActivity.this, MainActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so pressing back in
				// MainActivity does not return here.
				finish();
			}
		});
	}
}
