/*
 * Login screen that takes a landline number and then an SMS code, submitting each one
 * automatically as soon as it is typed. The landline watcher colors the input as the user types.
 * At eleven digits that pass the validator, it starts UpdateLandlineTask, which asks the
 * provisioning manager to update the fixed phone. When that returns neither an intent nor an
 * error, the code field is enabled. Four digits in that field start UpdateCodeTask, which verifies
 * the code through the manager's verification check. Error dialogs reset both fields when their OK
 * button is pressed.
 */
package com.jalvador.smartcall.provisioning.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.util.DialogFragmentUtil;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.throrinstudio.android.library.validator.Form;
import com.throrinstudio.android.library.validator.Validate;
import com.jalvador.smartcall.R;
import com.jalvador.smartcall.provisioning.VirginProvisioningManager;
import com.jalvador.smartcall.provisioning.check.VirginVerificationCheck;
import com.jalvador.smartcall.remote.exception.NotFoundException;
import com.jalvador.smartcall.validator.LandlineValidator;

import java.io.IOException;

public class LoginActivity extends SherlockFragmentActivity {
	
	/**
	 * Each time the code field reaches exactly this length, a verification task starts.
	 */
	private static final int EXPECTED_SMS_LENGTH = 4;
	
	/**
	 * Tags for dialogs shown through the support fragment manager; every error dialog shares
	 * FRAGMENT_ERROR.
	 */
	private static final String FRAGMENT_PHONE_NUMBER_INFO = "LoginActivity.FRAGMENT_PHONE_NUMBER_INFO";
	private static final String FRAGMENT_SMS_INFO = "LoginActivity.FRAGMENT_SMS_INFO";
	private static final String FRAGMENT_ERROR = "LoginActivity.FRAGMENT_ERROR";

	private EditText mLandline;
	private EditText mSmscode;
	
	private ImageButton mPhoneNumberInfo;
	private ImageButton mSmsInfo;
	
	private ProgressBar mLandlineProgressBar;
	private ProgressBar mSmsProgressBar;
	
	private Form mForm;
	
    /**
     * Colors the landline field by its length. At one digit only a leading 0 is black, and at two
     * only 01 or 02 are black; any other prefix turns red. Lengths 3 to 10 keep the last color
     * set. Example: typing 0, then 3, goes black, then red.
     */
    private TextWatcher mLandlineTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {

			String number = s.toString();
    		switch (number.length()) {
    			case 1:  
    				if (number.startsWith("0")) {  
    					  mLandline.setTextColor(Color.BLACK);  
    					} else {    					   
		    			  mLandline.setTextColor(Color.RED); 
    					} 

                	break;
    			case 2:  
    				if (number.startsWith("01") || number.startsWith("02") ) {  
  					  mLandline.setTextColor(Color.BLACK);  
  					} else {    					   
		    			  mLandline.setTextColor(Color.RED); 
  					} 
                
                	break;
    			// Eleven digits that pass the form's validator submit at once. Each return to length
    			// 11, such as deleting a 12th digit, starts another task.
    			case 11:
                	if (mForm.validate())
                		new UpdateLandlineTask().execute(s.toString());
                	// Length 11 always turns black, whether or not validation passed.
                	mLandline.setTextColor(Color.BLACK);
                	break;
                case 12: 
                	// Twelve digits turn red. Longer input matches no case, so it stays red.
                	mLandline.setTextColor(Color.RED);
                	break;
    		}
    	}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

    };
    
    private TextWatcher mSmsTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			// Example: typing 1234 starts one task at the fourth digit. Deleting back to 123 and
			// typing 4 again starts another.
			if (s.length() == EXPECTED_SMS_LENGTH) {
				new UpdateCodeTask().execute(s.toString());
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

    };

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.virgin_login_activity);
		
		getSupportActionBar().hide();
		
		mLandline = (EditText)findViewById(R.id.edit_landline);
		mSmscode = (EditText)findViewById(R.id.edit_sms);
		
		mPhoneNumberInfo = (ImageButton)findViewById(R.id.landline_info);
		mSmsInfo = (ImageButton)findViewById(R.id.sms_info);
		
		mLandlineProgressBar = (ProgressBar)findViewById(R.id.progress_landline);
		mSmsProgressBar = (ProgressBar)findViewById(R.id.progress_sms);

		// The form holds only the landline validator, so mForm.validate() checks that field alone.
		Validate landlineValidate = new Validate(mLandline);
        
        landlineValidate.addValidator(new LandlineValidator(getApplicationContext()));
        
        mForm = new Form();
        mForm.addValidates(landlineValidate);
        
        mLandline.addTextChangedListener(mLandlineTextWatcher);
        
        mLandline.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the Next action, so the keyboard does not move focus
                // away from the landline field.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                	return true;
                }
                return false;
            }

		});
        
        mSmscode.addTextChangedListener(mSmsTextWatcher);
        
        mPhoneNumberInfo.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
		    	CherryDialogFragment dialogFragment = DialogFragmentUtil.createCherryDialog(
		    			getString(R.string.fixed_number_title), 
		    			getString(R.string.fixed_number_info), 
		    			getString(R.string.dialog_close_button),
		    			false
		    			);
		    	dialogFragment.show(getSupportFragmentManager(), FRAGMENT_PHONE_NUMBER_INFO);		
			}
        });
        
        mSmsInfo.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
		    	CherryDialogFragment dialogFragment = DialogFragmentUtil.createCherryDialog(
		    			getString(R.string.sms_code_title), 
		    			getString(R.string.sms_code_info), 
		    			getString(R.string.dialog_close_button),
		    			false
		    			);
		    	dialogFragment.show(getSupportFragmentManager(), FRAGMENT_SMS_INFO);		
			}
        });  
        
        // Only on these three exact release strings do both fields ellipsize at the start.
        if (Build.VERSION.RELEASE.equals("2.3.6")
        	|| Build.VERSION.RELEASE.equals("2.3.3") 
        	|| Build.VERSION.RELEASE.equals("2.3.5") ) {
        	
        	mSmscode.setEllipsize(TextUtils.TruncateAt.START);        	
        	mLandline.setEllipsize(TextUtils.TruncateAt.START);
        	
        }
	}

	
	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so this screen cannot
		// be left by going back.
		moveTaskToBack(true);
	}
	
    /**
     * Returns to the first step. The code field is cleared and disabled, and the landline field is
     * cleared and enabled again. Clearing the landline text runs its watcher at length 0, which
     * matches no case.
     */
    private void restartForm() {
    	mSmscode.setEnabled(false);
    	mSmscode.setText("");
		
    	mLandline.setText("");
		mLandline.setEnabled(true);
		mLandline.requestFocus();
    }
    
    /**
     * Every dialog built here restarts the form when OK is pressed, so any error sends the user
     * back to typing the landline.
     */
    private void showMessageDialog(int title, int message) {
    	CherryDialogFragment dialogFragment = new CherryDialogFragment();
        dialogFragment.setTitle(getString(title));
        dialogFragment.setMessage(getString(message));
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				restartForm();
    			dialog.dismiss();
			}
        };
        
        dialogFragment.setPositiveButton(getString(android.R.string.ok), listener);
    	dialogFragment.show(getSupportFragmentManager(), FRAGMENT_ERROR);
    }

	
	/**
	 * Submits the landline off the UI thread. Errors are stored in fields because doInBackground
	 * must not touch views; onPostExecute reads them on the UI thread.
	 */
	private class UpdateLandlineTask extends AsyncTask<String, Void, Intent> {
			
		private ProvisioningException mProvisioningException;
		private IOException mIOException;
		
		@Override
		protected void onPreExecute() {
			mLandlineProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Intent doInBackground(String... params) {
			
			Intent result = null;
			
			String landline = params[0];
			
			VirginProvisioningManager manager =
				(VirginProvisioningManager)BaseApplication.getProvisioningManager();
			
			try {
				// A VerificationException leaves the result and both error fields null, which
				// onPostExecute takes as the signal to open the SMS step.
				result = manager.updateFixedPhone(landline);
				
			} catch (VirginVerificationCheck.VerificationException e) {
				// handled on post execute
				
			} catch (ProvisioningException e) {
				mProvisioningException = e;
				
			} catch (IOException e) {
				mIOException = e;
				
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Intent result) {
			mLandlineProgressBar.setVisibility(View.GONE);
			
			// An intent takes precedence over the stored errors; an intent and an error cannot
			// both be set, since any exception skips the assignment.
			if (result != null) {
				// The provisioning flow continues in the returned screen, and this screen closes.
				startActivity(result);
				finish();

			} else if (mIOException != null) {
				showMessageDialog(R.string.dialog_unexpected_error_title, 
						R.string.dialog_unexpected_error_message);
				
			} else if (mProvisioningException != null) {	
				showMessageDialog(R.string.dialog_login_try_again_title, 
						R.string.error_wrong_fixed_cli);
		
			} else {
				// The landline is locked while the code is entered; only restartForm enables it
				// again.
				mSmscode.setEnabled(true);
				mSmscode.requestFocus();
				
				mLandline.setEnabled(false);

			}
			
		}
	}
	
	
	/**
	 * Verifies the SMS code off the UI thread, storing each failure type in its own field for
	 * onPostExecute.
	 */
	private class UpdateCodeTask extends AsyncTask<String, Void, Intent> {
			
		private IOException mIOException;
		private WrongCodeException mWrongCodeException;
		private MaxAttemptsException mMaxAttemptsException;
		private NotFoundException mNotFoundException;
		
		@Override
		protected void onPreExecute() {
			mSmsProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Intent doInBackground(String... params) {
			
			Intent result = null;
			
			String code = params[0];
			
			VirginProvisioningManager manager =
				(VirginProvisioningManager)BaseApplication.getProvisioningManager();
			// Fetches the verification check that VirginProvisioningManager registered in its
			// constructor.
			VirginVerificationCheck check = manager.getCheck(VirginVerificationCheck.class);
			
			try {
				// At most one exception field ends up set, because each catch runs alone and a
				// success assigns only the result.
				result = check.verifyCode(manager, code);
			} catch (WrongCodeException e) {
				mWrongCodeException = e;
			} catch (MaxAttemptsException e) {
				mMaxAttemptsException = e;
			} catch (NotFoundException e) {
				mNotFoundException = e;
			} catch (ProvisioningException e) {
				// result should contain intent for next check
				result = e.getIntent();
			} catch (IOException e) {
				mIOException = e;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Intent result) {
			mSmsProgressBar.setVisibility(View.GONE);
			
			// The intent carried by a ProvisioningException also arrives here, so it is handed
			// back with RESULT_OK just like a direct success. Unlike the landline step, the intent
			// is returned to the caller rather than started.
			if (result != null) {
				setResult(RESULT_OK, result);
				finish();

			} else if (mIOException != null) {
				showMessageDialog(R.string.dialog_unexpected_error_title, 
						R.string.dialog_unexpected_error_message);
				
			} else if (mMaxAttemptsException != null) {
				showMessageDialog(R.string.max_attempts_title, 
						R.string.max_attempts_error);

			} else if (mWrongCodeException != null) {
				// A wrong code and a not-found error show the same message. If the result is null
				// and no field is set, no dialog appears and the code field keeps its text.
				showMessageDialog(R.string.dialog_login_try_again_title, 
						R.string.error_wrong_fixed_cli);

			} else if (mNotFoundException != null) {
				showMessageDialog(R.string.dialog_login_try_again_title, 
						R.string.error_wrong_fixed_cli);
				
			}
			
		}
	}
	
	
}
