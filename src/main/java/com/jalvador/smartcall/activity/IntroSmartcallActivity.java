/*
 * Shows an intro screen with an HTML-rendered registration text. A button opens
 * IntroAccountActivity.
 */
package com.jalvador.smartcall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvador.smartcall.R;

public class IntroSmartcallActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_smartcall_activity);
		
		TextView tv = (TextView) findViewById(R.id.text_register_at_www);
		// The resource text is parsed as HTML, so its tags are shown as styling and not as literal
		// characters.
		tv.setText(Html.fromHtml(getString(R.string.activation_code_registration_url)));
		
		Button btn = (Button) findViewById(R.id.btn_no_virgin_phone);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen stays on the back stack because finish is never called.
				startActivity(new Intent(IntroSmartcallActivity.this, IntroAccountActivity.class));
			}
		});
	}
	
}
