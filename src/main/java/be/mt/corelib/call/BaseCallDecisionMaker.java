package be.mt.corelib.call;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import be.mt.cherry.R;
import be.mt.cherry.util.CherryUtils;
import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.manager.CallAuthorizationManager.Decision;

import java.util.Arrays;
import java.util.List;

public abstract class BaseCallDecisionMaker {
	
	public enum VoipAccessibilityState {
		ACCESSIBLE,
		ONGOING_CALL,
		NOT_PROVISIONED, //Account not yet configured
		NOT_VERIFIED, //Number not yet verified 
		NO_IP_NETWORK, //Ip access not available
		NO_IP_NETWORK_NO_SIM //Ip access not available and gsm not available 
	}

	/**
	 * The trailing comments give each ordinal(). Inserting a constant anywhere but the end shifts
	 * them.
	 */
	public enum CallDenialReason {
		GSM_ONLY_DESTINATION,		//0
		NOT_ALLOWED_CHARACTERS,		//1
		EASTER_EGG,					//2
		NUMBER_IS_NULL,				//3
		ABORTED,					//4
		NATIVE_DIALER,			 	//5
		GSM_ONLY_DESTINATION_NO_SIM	//6
	}
	
	public interface CallDecisionListener {

		/**
		 * Notifies listeners that the {@link BaseCallDecisionMaker} has accepted
		 * the number that has been entered in the dialer
		 */
		void onNumberAccepted();
		
		/**
		 * Notifies listeners that the {@link BaseCallDecisionMaker} has denied
		 * the number that has been entered in the dialer
		 */		
		void onNumberDenied(CallDenialReason reason);

		/**
		 * Notifies listeners that the {@link BaseCallDecisionMaker} has denied
		 * the number that has been entered in the dialer based on the server response
		 * 
		 * @param decision
		 * @param reason
		 */
		void onServerNegativeDecision(Decision decision, String reason);
	}
	
	protected Context mContext;

	protected CallDecisionListener mListener;
	
	public BaseCallDecisionMaker(Context context, CallDecisionListener listener) {
		mContext = context;
		mListener = listener;
	}
	

	/**
	 * Order matters. The null check comes first because every later step dereferences the number.
	 * Platform numbers are accepted before the character and length checks, so "*12" or a 3-digit
	 * platform number still passes. Debug codes are tried before the character check so codes
	 * containing # or * reach them. The listener is called exactly once, synchronously.
	 */
	public void init(final String userInputNumber) {
		
		if (userInputNumber == null) {
			mListener.onNumberDenied(CallDenialReason.NUMBER_IS_NULL);
			return;
		}
		
		if (isPlatformNumber(userInputNumber)) {
			mListener.onNumberAccepted();
			return;
		}
		
		if (executeDebugCommands(userInputNumber)) {
			mListener.onNumberDenied(CallDenialReason.EASTER_EGG);
			return;
		}
		
		if (containsInvalidChars(userInputNumber)) {
			mListener.onNumberDenied(CallDenialReason.NOT_ALLOWED_CHARACTERS);
			return;
		}
		
		if (isEmergencyNumber(userInputNumber)) {
			mListener.onNumberDenied(CallDenialReason.GSM_ONLY_DESTINATION);
			return;
		}
			
		mListener.onNumberAccepted();
	}

	/**
	 * Test whether the number is one of the configured platform numbers,
	 * provided platform numbers are enabled.
	 * 
	 * @param phoneNumber
	 *            the destination number to be tested.
	 * @return true if the phone number is considered to be on-platform, false
	 *         if considered to be off-platform.
	 */
	public boolean isPlatformNumber(String phoneNumber) {
		// Requires an exact string match in the configured list and the feature flag to be on.
		return Arrays.asList(mContext.getResources().getStringArray(R.array.platform_numbers)).contains(phoneNumber) && mContext.getResources().getBoolean(R.bool.config_dialer_platform_numbers_enabled);
	}
	
	/**
	 * Check if the number is an emergency number
	 * 
	 * Any destination which is a three digits number
	 *  
	 * @param phoneNumber
	 *            the destination number to be tested.
	 * @return true if the phone number is an emergency number
	 */
	public boolean isEmergencyNumber(String phoneNumber) {
		// Any 3-character input counts, whatever the characters. "112" or "123" both give
		// GSM_ONLY_DESTINATION.
		return phoneNumber.length() == 3;
	}
	
	/** Check if user entered a number with
	 *	forbidden characters : # * & 
	 * @param userInputNumber
	 * @return bool
	 */
	public boolean containsInvalidChars(String userInputNumber) {
		return userInputNumber.contains("#") || userInputNumber.contains("*") || userInputNumber.contains("&");
	}
	
	
	/**
	 * Executes the entered code as a debug command, if debug commands are enabled.
	 * 
	 * @param enteredDebugCode
	 * @return the result of the debug command, false if debug commands are disabled
	 */
	public boolean executeDebugCommands(String enteredDebugCode) {
		DebugCommand debugCommand = new DebugCommand();

		// The command only runs when the flag is on. A true result consumes the input as an easter
		// egg.
		return mContext.getResources().getBoolean(R.bool.config_dialer_debug_commands_enabled) ? debugCommand.execute(mContext, enteredDebugCode) : false;
	}

	/**
	 * Contact the authorization server requesting for a "server decision"
	 * regarding the destination number. This method will return the decision in
	 * a callback
	 * 
	 * @param listener
	 */
	public void checkNumberWithServer(Context context, String number, ServerDecisionListener listener) {
		// The lookup runs off the main thread. The listener is called from onPostExecute, on the
		// main thread.
		new ServerDecisionTask(context, listener).execute(new String[] { number });
	}
	
	/**
	 * Check whether a string starts with any of the strings in a list
	 * 
	 * @param string
	 *            a String to be tested
	 * @param exceptions
	 *            a list of String to be used in the prefix test
	 */
	public boolean isPrefixed(String string, List<String> exceptions) {
		boolean result = false;
		// An empty list gives false. An empty-string entry matches every input.
		for (String exception : exceptions) {
			if (string.startsWith(exception)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static boolean isGSMAccessible(Context context) {
		return CherryUtils.isSimCardValid(context);
	}
	
	/**
	 * The first failing check wins: an ongoing call outranks not-provisioned, and so on. Number
	 * verification is only reported when an IP network is available.
	 */
	public static VoipAccessibilityState isVoipAccessible(Context context) {
		VoipAccessibilityState result = VoipAccessibilityState.ACCESSIBLE;
		
		if(CherryUtils.isCallServiceRunning()) {
			result = VoipAccessibilityState.ONGOING_CALL;
		} else if(!CherryUtils.isApplicationProvisioned(context)) {
			result = VoipAccessibilityState.NOT_PROVISIONED;
		} else if(!NetworkUtil.hasIpNetworkForCalls(context)) {
			result = (isGSMAccessible(context)) ? VoipAccessibilityState.NO_IP_NETWORK : VoipAccessibilityState.NO_IP_NETWORK_NO_SIM;
		} else if(!CherryUtils.isNumberVerified(context)) {
			result = VoipAccessibilityState.NOT_VERIFIED;
		}
		
		return result;
		
	}

	/**
	 * The asynchronous teask to contact the authorization server, requesting
	 * for destination number decisions.
	 */
	private class ServerDecisionTask extends AsyncTask<String, String, Pair<Decision, String>> {

		private Context context;
		private ServerDecisionListener listener;

		public ServerDecisionTask(Context context, ServerDecisionListener listener) {
			this.context = context;
			this.listener = listener;
		}

		@Override
		protected Pair<Decision, String> doInBackground(String... params) {
			String number = params[0];
			// Needs App.CallAuthorizationManager to be set by initManagers() beforehand.
			return BaseApplication.App.CallAuthorizationManager.getAuthorizationResponseDecision(number);
		}

		@Override
		protected void onPostExecute(Pair<Decision, String> result) {
			listener.serverRespondedWithDecisionAndError(result.first, result.second);
			super.onPostExecute(result);
		}
	}

	public interface ServerDecisionListener {

		/**
		 * errorMessage receives the server's reason string.
		 */
		public void serverRespondedWithDecisionAndError(Decision decision, String errorMessage);
	}

}
