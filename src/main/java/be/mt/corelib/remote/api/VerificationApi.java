package be.mt.corelib.remote.api;

import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.IdentityAreadyVerifiedException;
import be.mt.corelib.remote.exception.IdentityExistsException;
import be.mt.corelib.remote.exception.IdentityNotFoundException;
import be.mt.corelib.remote.exception.IdentityVerificationExpiredException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxAttemptsException;
import be.mt.corelib.remote.exception.WrongCodeException;
import be.mt.corelib.remote.exception.WrongFixedCliException;

import java.io.IOException;

/**
 * Verification backend API
 */
public interface VerificationApi {

    /**
     * See documentation in Cherry backend
     */
    void requestVerificationSms(String username, String password, boolean clear,
                                       String askIdNumber) throws CredentialsException, IdentityAreadyVerifiedException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void requestVerificationSmsForIdentity(String username, String password,
                                                  String identity, String verificationCallable,
                                                  boolean clear,
                                                  String askIdNumber)
            throws CredentialsException, IdentityAreadyVerifiedException, IdentityNotFoundException, IdentityExistsException, WrongFixedCliException, IOException;

    /**
     * See documentation in Cherry backend
     */
    boolean isNumberVerified(String username, String password)
            throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void verifyIdentityWithCode(String username, String password,
                                       String identity, String callable, String verificationCode)
            throws CredentialsException, WrongCodeException, IdentityNotFoundException, IdentityAreadyVerifiedException, IdentityVerificationExpiredException, MaxAttemptsException, WrongFixedCliException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void verifyNumber(String username, String password, String number)
            throws CredentialsException, InvalidParametersException, IOException;

}
