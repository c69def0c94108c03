package be.mt.corelib.callnew;

/**
 * Receives SIP codes for one call. An implementation may reject a code by throwing CallException.
 */
public interface SipCodeListener {

    /**
     * A new SIP code has been received for the call on which
     * this listener has been registered.
     *
     * @param sipCode the sip code value
     * @throws CallException Can be thrown in case of wrong SIP code processing.
     */
    public void onSipCodeReceived(int sipCode) throws CallException;
}
