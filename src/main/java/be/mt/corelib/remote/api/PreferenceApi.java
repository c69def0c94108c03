package be.mt.corelib.remote.api;

import be.mt.corelib.model.SubscriberPreference;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

/**
 * Handle (get and update) preferences.
 */
public interface PreferenceApi {

    /**
     * See documentation in Cherry backend
     */
    SubscriberPreference getSubscriberPreferences(String username, String password)
            throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    SubscriberPreference getEnduserPreferences(String username, String password) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void updateEnduserPreferences(String username, String password,
                                  boolean strictphonenumberchecks) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void updateSubscriberPreferences(String username, String password,
                                     boolean privacyBit) throws CredentialsException, IOException;
}
