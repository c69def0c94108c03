/*
 * Declares two FAQ lookups over the same four arguments. The second adds a timestamp and may
 * signal FaqUpToDateException instead of returning content.
 */
package be.mt.corelib.remote.api;

import be.mt.corelib.model.Faq;
import be.mt.corelib.remote.exception.FaqUpToDateException;

import java.io.IOException;

/**
 * Frequently asked questions for a flavour, platform, version and locale.
 */
public interface FaqApi {

    Faq getFaq(String flavor, String clientPlatform, String clientVersion, String locale) throws IOException;

    /**
     * Throws FaqUpToDateException when nothing changed since the timestamp.
     */
    Faq getFaq(String flavor, String clientPlatform, String clientVersion, String locale, long timestamp)
            throws FaqUpToDateException, IOException;
}
