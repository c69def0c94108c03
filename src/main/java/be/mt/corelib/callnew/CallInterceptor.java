package be.mt.corelib.callnew;

/**
 * Checked twice: quickly before the Call exists, then as a CallCheck on the call thread.
 */
public interface CallInterceptor extends Call.CallCheck {

	/**
	 * Method that gives a quick check on the outgoing call and
	 * modifies it (forward).
	 */
	public String quickCheckOutgoing(String number) throws CallException;
}
