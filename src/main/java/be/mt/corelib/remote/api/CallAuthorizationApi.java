/*
 * The contract for the call authorization request: given the account's username, password hash and
 * the number to call, it returns ALLOWED or throws.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.remote.exception.CallNotPossibleException;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

/**
 * Asks the backend whether a call may be made.
 */
public interface CallAuthorizationApi {

    /**
     * The server's answer when a call is allowed; a refusal is a CallNotPossibleException.
     */
    enum Decision {
        ALLOWED
    }

    /**
     * A credential rejection, a refused call and a network failure are separate exception types,
     * so callers can tell them apart.
     */
    Decision getAuthorizationResponseDecision(String username, String passHash, String remoteNumber)
            throws CredentialsException, CallNotPossibleException, IOException;
}
