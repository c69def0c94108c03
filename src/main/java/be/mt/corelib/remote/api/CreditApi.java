package be.mt.corelib.remote.api;

import be.mt.corelib.model.Credit;
import be.mt.corelib.model.CreditLimit;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;
import java.util.List;

/**
 * Interact with the backend regarding credit.
 */
public interface CreditApi {

    /**
     * See documentation in Cherry backend
     */
    long getCreditDuration(String username, String password) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    Credit getDetailedCredit(String username, String password) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    List<CreditLimit> getAccountLimits(String username, String password) throws CredentialsException, IOException;
}
