/*
 * Reacts only to SIP code 516. It throws a CallException whose intent opens CallActivity carrying
 * a nested OK-button dialog about the maximum call duration, and the dialog leads on to
 * MainActivity. Any other code returns with no effect.
 */
package be.mt.corelib.callnew.sipcodelistener;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.cherry.activities.MainActivity;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.SipCodeListener;
import be.mt.corelib.callnew.activity.CallActivity;

public class MaxCallDurationListener implements SipCodeListener {
	
	private final Context mContext;
	
	public MaxCallDurationListener(Context c) {
		mContext = c;		
	}

	@Override
	public void onSipCodeReceived(int code) throws CallException {
		// Codes other than 516 fall through, and the method returns normally.
		if(code == 516) {
			throw new CallException(getIntent());
		}			
	}	
	
	/**
	 * Builds a new intent on each call; the dialog's OK button leads to MainActivity.
	 */
	public Intent getIntent() {
		Intent destinationIntent = new Intent(mContext, MainActivity.class);
		Intent intent = DialogActivity.getOkButtonIntent(mContext, 
				R.string.dialog_max_call_duration_title, 
				R.string.dialog_max_call_duration_text,
				destinationIntent,
				null);		
		return getDialogOnCallActivityIntent(intent);
	}	
	
	private Intent getDialogOnCallActivityIntent(Intent intent) {	
		Intent result = new Intent(mContext, CallActivity.class);  	
    	// Nests the dialog under the same literal key that the other listeners use.
    	result.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);
    	return result;
    }	

}
