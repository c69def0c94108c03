/*
 * Turns SIP code 481 into a CallException that carries an intent for CallActivity; that intent
 * holds a DialogActivity intent in an extra. The dialog's OK button leads on to MainActivity.
 * Every other code returns normally, so the listener interrupts the call flow on this one code
 * only.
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

/**
 * On SIP code 481 this listener will start the DialogActivity on top of a CallActivity, instructing the user that the other party hung up
 */
public class CalleeHangupListener implements SipCodeListener {
	
	private final Context mContext;
	
	public CalleeHangupListener(Context c) {
		mContext = c;		
	}

	@Override
	public void onSipCodeReceived(int code) throws CallException {
		// Throwing is how the listener hands the finished dialog intent back to its caller.
		if(code == 481) {
			throw new CallException(getIntent());
		}			
	}	
	
	public Intent getIntent() {
		Intent destinationIntent = new Intent(mContext, MainActivity.class);
		Intent intent = DialogActivity.getOkButtonIntent(mContext, 
				R.string.hangup_dialog_title, 
				R.string.sip_status_481,
				destinationIntent,
				null);
		return getDialogOnCallActivityIntent(intent);
	}
	
	private Intent getDialogOnCallActivityIntent(Intent intent) {	
		Intent result = new Intent(mContext, CallActivity.class);  	
    	// The dialog intent is nested under this literal key. Every listener in this package uses
    	// the same string, so renaming it in one place alone would split them.
    	result.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);
    	return result;
    }	

}
