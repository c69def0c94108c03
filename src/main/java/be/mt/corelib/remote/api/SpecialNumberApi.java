package be.mt.corelib.remote.api;

import be.mt.corelib.model.Destination;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SpecialNumber;

import java.io.IOException;
import java.util.List;

/**
 * No method here declares CredentialsException; getSpecialNumbers takes no credentials at all,
 * only a language code.
 */
public interface SpecialNumberApi {

    /**
     * See documentation in Cherry backend
     */
    List<SpecialNumber> getSpecialNumbers(String languageCode)
            throws IOException;

    /**
     * See documentation in Cherry backend
     */
    Destination getAllowedDestinations(
            String username, String password) throws IOException;

    /**
     * See documentation in Cherry backend
     */
    List<ServiceHandoverNumber> getHandoverNumbers(
            String username, String password) throws IOException;
}
