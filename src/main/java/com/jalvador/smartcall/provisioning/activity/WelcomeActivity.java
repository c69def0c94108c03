/*
 * First screen of the sign-in. One button starts LoginActivity for a result and the other opens
 * the activation-code intro. A launch intent flagged subscriber_user_disabled shows a dialog that
 * cannot be cancelled, and its OK starts the same login. When login returns, onActivityResult
 * closes this screen and first launches any intent it handed back.
 */
package com.jalvador.smartcall.provisioning.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import be.mt.corelib.fragment.CherryDialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvador.smartcall.R;
import com.jalvador.smartcall.activity.IntroActivationCodeActivity;

/**
 * Entry of the sign-in: its buttons open LoginActivity or the intro screens. When LoginActivity hands
 * back the next screen as its result, that screen starts. After a logout for a disabled account the
 * user is told first.
 */
public class WelcomeActivity extends SherlockFragmentActivity {

	/**
	 * Lets onActivityResult tell the login result apart from any other.
	 */
	private static final int REQUEST_LOGIN = 1;
	/**
	 * The fragment manager keeps the dialog under this tag, so it is restored along with the
	 * activity.
	 */
	private static final String FRAGMENT_DISABLED = "WelcomeActivity.FRAGMENT_DISABLED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.welcome_activity);
		findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogin();
			}
		});
		findViewById(R.id.btn_intro).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WelcomeActivity.this, IntroActivationCodeActivity.class));
			}
		});
		// On re-creation a dialog already shown is restored by the fragment manager, and returning
		// here keeps a second copy from being added.
		if (savedInstanceState != null) {
			return;
		}
		if (getIntent().getBooleanExtra("subscriber_user_disabled", false)) {
			CherryDialogFragment dialog = new CherryDialogFragment();
			dialog.setTitle(getString(R.string.dialog_subscriber_status_deleted_or_disabled_title));
			// Back cannot dismiss the dialog, so the only way on is through login.
			dialog.setCancelable(false);
			dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
					startLogin();
				}
			});
			dialog.show(getSupportFragmentManager(), FRAGMENT_DISABLED);
		}
	}

	private void startLogin() {
		startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
	}

	/**
	 * LoginActivity either returns the screen after the SMS step or, after the landline step,
	 * starts the next screen itself and returns nothing; this screen ends either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK && data != null) {
				startActivity(data);
			}
			// Finishes even on cancel or an empty result, so coming back from login never lands on
			// this screen again.
			finish();
		}
	}
}
