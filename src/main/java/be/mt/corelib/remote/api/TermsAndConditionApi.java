/*
 * Declares fetching the current terms, where an up-to-date client gets an exception instead of a
 * result, and recording acceptance for an account.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.TermsAndCondition;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;

import java.io.IOException;

/**
 * The current terms and conditions and their acceptance.
 */
public interface TermsAndConditionApi {

    /**
     * Throws TermsAndConditionUpToDateException when the terms accepted last are still current.
     */
    TermsAndCondition getCurrentTerms(String flavour, String locale, String lastAcceptedTimestamp)
            throws TermsAndConditionUpToDateException, IOException;

    /**
     * The timestamp types differ: getCurrentTerms takes the last acceptance as a String, while
     * this call takes a long.
     */
    boolean acceptTerms(String username, String passHash, long timestamp) throws IOException;
}
