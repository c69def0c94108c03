package be.mt.corelib.remote.api;

import be.mt.corelib.model.UsernamePasswordCombo;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.EmailExistsException;
import be.mt.corelib.remote.exception.InvalidParametersException;
import be.mt.corelib.remote.exception.MaxDevicesException;
import be.mt.corelib.remote.exception.PhoneExistsException;
import be.mt.corelib.remote.exception.UnknownUserException;

import java.io.IOException;

/**
 * This interface contains all the methods that directly relate to registration
 */
public interface ProvisioningApi {

    /**
     * The identifier for the possible external partners. Currently one of the API's uses this option.
     */
    public static enum ExternalPartnerType {
        /**
         * MV is the only partner type; its text equals the constant name, but a new constant may
         * pass any text to the constructor.
         */
        MV("MV");

        /**
         * Set once by the constructor and read as the partner identifier text.
         */
        public String string;

        /**
         * Enum constructors are implicitly private, so the declared constants are the only
         * instances.
         */
        ExternalPartnerType(String string) {
            this.string = string;
        }
    }

    /**
     * Restore the user credentials (client username/password) on this view by phone number. This will generate new
     * credentials.
     */
    UsernamePasswordCombo requestUsernameAndPasswordWithLogin(String loginUsername, String loginPhone,
                                                              String macAddress
    ) throws UnknownUserException, CredentialsException, MaxDevicesException, IOException;

    /**
     * See documentation in Cherry backend
     */
    UsernamePasswordCombo requestUsernameAndPasswordWithExternalId(String username, String pass,
                                                                   ExternalPartnerType externalPartnerType,
                                                                   String externalId) throws UnknownUserException,
            CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    UsernamePasswordCombo createEnduser(String email, String mobileNumber,
                                        String firstName, String lastName) throws InvalidParametersException, EmailExistsException,
            PhoneExistsException, IOException;
}
