/*
 * Maps a fixed set of SIP failure codes to a CallException whose intent opens CallActivity with a
 * nested OK-button dialog. Each listed code selects its own status message, while the dialog title
 * stays the same and the dialog leads on to MainActivity. Codes missing from the switch fall
 * through, and the method returns without throwing.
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
 * On generic sip code errors this listener will start the DialogActivity on top of a CallActivity
 */
public class GenericErrorListener implements SipCodeListener {
	
	private final Context mContext;
	
	public GenericErrorListener(Context c) {
		mContext = c;		
	}

	@Override
	public void onSipCodeReceived(int code) throws CallException {
		// Every case throws, so there is no fall-through between cases and their order does not
		// affect the result. For example, 486 throws with the sip_status_486 text, while 200 or
		// 482 match no case and return normally.
		switch(code) {
			case 600: throw new CallException(getIntent(R.string.sip_status_600));
			case 603: throw new CallException(getIntent(R.string.sip_status_603));
			case 401: throw new CallException(getIntent(R.string.sip_status_401));
			case 402: throw new CallException(getIntent(R.string.sip_status_402));
			case 403: throw new CallException(getIntent(R.string.sip_status_403));
			case 404: throw new CallException(getIntent(R.string.sip_status_404));
			case 450: throw new CallException(getIntent(R.string.sip_status_450));
			case 451: throw new CallException(getIntent(R.string.sip_status_451));
			case 452: throw new CallException(getIntent(R.string.sip_status_452));
			case 453: throw new CallException(getIntent(R.string.sip_status_453));
			case 454: throw new CallException(getIntent(R.string.sip_status_454));
			case 478: throw new CallException(getIntent(R.string.sip_status_478));
			case 479: throw new CallException(getIntent(R.string.sip_status_479));
			case 480: throw new CallException(getIntent(R.string.sip_status_480));
			case 481: throw new CallException(getIntent(R.string.sip_status_481));
			case 484: throw new CallException(getIntent(R.string.sip_status_484));
			case 487: throw new CallException(getIntent(R.string.sip_status_487));
			case 513: throw new CallException(getIntent(R.string.sip_status_513));
			case 514: throw new CallException(getIntent(R.string.sip_status_514));
			case 486: throw new CallException(getIntent(R.string.sip_status_486));
			case 500: throw new CallException(getIntent(R.string.sip_status_500));
			case 503: throw new CallException(getIntent(R.string.sip_status_503));
			case 504: throw new CallException(getIntent(R.string.sip_status_504));		
		}
	}	
	
	/**
	 * Public, so callers can build the same dialog for any message resource. textResId becomes the
	 * dialog body, and the title is always the one resource passed just below.
	 */
	public Intent getIntent(int textResId) {
		Intent destinationIntent = new Intent(mContext, MainActivity.class);
		Intent intent = DialogActivity.getOkButtonIntent(mContext, 
				R.string.c8_2_dialog_wificallfailed_title, 
				textResId,
				destinationIntent,
				null);
		// Wraps the dialog intent so that CallActivity is what the exception's intent starts.
		return getDialogOnCallActivityIntent(intent);
	}
	
	/**
	 * Uses the same literal extra key as the other listeners.
	 */
	private Intent getDialogOnCallActivityIntent(Intent intent) {	
		Intent result = new Intent(mContext, CallActivity.class);  	
    	result.putExtra("CallActivity.EXTRA_LAUNCH_INTENT", intent);
    	return result;
    }	

}
