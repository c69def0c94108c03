/*
 * One getter per backend area: an implementation hands out each API object that the corelib code
 * calls to reach the server. Each returned interface takes credentials per call rather than
 * holding them.
 */
package be.mt.corelib.remote;

import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.api.CallAuthorizationApi;
import be.mt.corelib.remote.api.CallRatingApi;
import be.mt.corelib.remote.api.CreditApi;
import be.mt.corelib.remote.api.FaqApi;
import be.mt.corelib.remote.api.GlobalApi;
import be.mt.corelib.remote.api.IdentityApi;
import be.mt.corelib.remote.api.PreferenceApi;
import be.mt.corelib.remote.api.ProvisioningApi;
import be.mt.corelib.remote.api.ServerListApi;
import be.mt.corelib.remote.api.SpecialNumberApi;
import be.mt.corelib.remote.api.StatusApi;
import be.mt.corelib.remote.api.TermsAndConditionApi;
import be.mt.corelib.remote.api.VerificationApi;

/**
 * This interface represents the corelib requirements towards a project, to allow interaction with the backend.
 */
public interface RemoteApiProvider {

    /**
     * Call statistics: call summaries, their later updates, dialed numbers and call attempts.
     */
    CallApi getCallApi();

    CallRatingApi getCallRatingApi();

    CallAuthorizationApi getCallAuthorizationApi();

    /**
     * General-purpose calls such as client version reports, organization URLs and enduser data.
     */
    GlobalApi getGlobalApi();

    IdentityApi getIdentityApi();

    CreditApi getCreditApi();

    TermsAndConditionApi getTermsAndConditionApi();

    PreferenceApi getPreferenceApi();

    ProvisioningApi getProvisioningApi();

    ServerListApi getServerListApi();

    /**
     * Like GlobalApi, SpecialNumberApi declares getHandoverNumbers, but its version declares only
     * IOException and no CredentialsException.
     */
    SpecialNumberApi getSpecialNumberApi();

    StatusApi getStatusApi();

    VerificationApi getVerificationApi();

    FaqApi getFaqApi();

}
