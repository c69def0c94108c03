package be.mt.corelib.remote.api;

import be.mt.corelib.model.Identity;
import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

/**
 * Interaction with the identity management in the backend.
 */
public interface IdentityApi {

    /**
     * See documentation in Cherry backend
     */
    boolean changeMyCallingIdentity(String username, String password,
                                    final Identity id) throws IOException,
            CredentialsException, InvalidParametersException;

    /**
     * See documentation in Cherry backend
     */
    void addIdentity(String username, String password, String identity,
                     String verificationCallable,
                     boolean clear,
                     String askIdNumber, String requestedCliType)
            throws CredentialsException,
            IdentityExistsException, IdentityAreadyVerifiedException, WrongFixedCliException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void requestVerificationForIdentity(String username, String password, String identity,
                                        String verificationCallable,
                                        boolean clear,
                                        String askIdNumber) throws CredentialsException, IdentityNotFoundException,
            IdentityExistsException, WrongFixedCliException, IOException;

    /**
     * See documentation in Cherry backend
     */
    boolean removeIdentityFromCallables(String username,
                                        String password, String identity, String phonenumber)
            throws CredentialsException, IdentityNotFoundException,
            IdentityExistsException, WrongFixedCliException, IOException;

    /**
     * See documentation in Cherry backend
     */
    boolean addIdentityToCallables(String username, String password,
                                   String identity, String phonenumber)
            throws CredentialsException,
            IdentityNotFoundException, IdentityExistsException, WrongFixedCliException, IOException;

    /**
     * See documentation in Cherry backend
     */
    ServiceIdentity myIdentities(String username, String password) throws CredentialsException, IOException;
}
