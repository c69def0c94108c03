/*
 * Callbacks a ProvisioningManager invokes on registered components: onProvisioning during a full
 * provisioning pass, onProvisioned after each successful provision run, onReset when credentials
 * are cleared.
 */
package be.mt.corelib.provisioning;

import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;

import java.io.IOException;

public interface Provisionable
{
    void onProvisioning(ProvisioningManager manager)
        throws ProvisioningException, IOException, TermsAndConditionUpToDateException;
    void onProvisioned(ProvisioningManager manager)
        throws ProvisioningException, IOException;
    void onReset(ProvisioningManager manager);
}
