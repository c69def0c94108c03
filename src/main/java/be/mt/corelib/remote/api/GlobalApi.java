package be.mt.corelib.remote.api;

import be.mt.cherry.contacts.CherryContact;
import be.mt.corelib.model.EndUser;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.PartnersApi;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.remote.exception.UnknownUserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This interface provides general purpose API calls whose scope is not related to a specific component
 */
public interface GlobalApi {

    /**
     * See documentation in Cherry backend
     */
    void reportClientVersionEx(String username, String password, String clientType, String clientVersion,
                               String clientModel,
                               String clientOSVersion,
                               String clientLanguage, String androidVersion)
            throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    ArrayList<CherryContact> getCherryUsers(String username, String password, String[][] cherryUsersFilter)
            throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    OrganizationUrls getOrganizationUrls(String flavour, String locale) throws IOException;

    /**
     * See documentation in Cherry backend
     */
    boolean supportWizardSummary(String username,
                                 String password, SupportWizardSummary summary) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    List<ServiceHandoverNumber> getHandoverNumbers(String username, String password) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    long getEnduserId(String username, String password) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    EndUser getEnduserData(String username, String password, long enduser_id) throws CredentialsException,
            UnknownUserException, IOException;

    /**
     * See documentation in Cherry backend
     */
    PartnersApi getPartnersApiEndpoint(String appName, String version) throws IOException;

}
