/*
 * Handles three account-related SIP codes, 516, 518 and 401, each by throwing a CallException
 * whose intent opens CallActivity with a nested OK-button dialog. Unlike the other listeners here,
 * the dialog's destination comes from resetting the provisioning manager, so building the intent
 * has a side effect. Codes outside these three return normally.
 */
package be.mt.corelib.callnew.sipcodelistener;

import android.content.Context;
import android.content.Intent;

import be.mt.cherry.R;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.SipCodeListener;
import be.mt.corelib.callnew.activity.CallActivity;

public class UserStatusListener implements SipCodeListener {
	
	private final Context mContext;
	
	public UserStatusListener(Context c) {
		mContext = c;		
	}

	@Override
	public void onSipCodeReceived(int code) throws CallException {
		// The checks are separate ifs, but each one throws, so at most one fires for any code.
		if(code == 516) {
			throw new CallException(getNotVerifiedIntent());
		}
		if(code == 518) {
			throw new CallException(getSuspendedIntent());
		}
		if (code == 401) {
			throw new CallException(getUnauthorizedIntent());
		}
	}
	
	private Intent getDialogOnCallActivityIntent(Intent intent) {	
		// Uses the same literal extra key as the other listeners, so CallActivity receives the
		// nested dialog the same way.
		Intent result = new Intent(mContext, CallActivity.class);  	
    	result.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);
    	return result;
    }
	
	private Intent getNotVerifiedIntent() {
		// ProvisioningManager.reset() runs here, as soon as 516 arrives, not when the user presses
		// OK; the intent it returns becomes the dialog's destination.
		Intent destinationIntent = BaseApplication.App.ProvisioningManager.reset();
    	Intent intent = DialogActivity.getOkButtonIntent(mContext, 
    			R.string.c8_5_dialog_usersuspended_title, 
    			R.string.sip_status_516,
    			destinationIntent,
    			null);		
    	return getDialogOnCallActivityIntent(intent);
	}
	
	private Intent getSuspendedIntent() {
		// Follows the same reset-first pattern for 518, with the failed-call dialog title.
		Intent destinationIntent = BaseApplication.App.ProvisioningManager.reset();
    	Intent intent = DialogActivity.getOkButtonIntent(mContext, 
    			R.string.c8_2_dialog_wificallfailed_title, 
    			R.string.sip_status_518,
    			destinationIntent,
    			null);		
    	return getDialogOnCallActivityIntent(intent);
	}
	
	private Intent getUnauthorizedIntent() {
		// Same for 401, so an unauthorized code also triggers the reset immediately.
		Intent destinationIntent = BaseApplication.App.ProvisioningManager.reset();
    	Intent intent = DialogActivity.getOkButtonIntent(mContext, 
    			R.string.dialog_unauthorized_title,
    			R.string.sip_status_401,
    			destinationIntent,
    			null);
    	return getDialogOnCallActivityIntent(intent);
	}
	

}
