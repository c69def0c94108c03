package be.mt.corelib.provisioning.provisionable;

import android.content.Context;

import be.mt.cherry.R;
import be.mt.cherry.devices.DeviceTweaks;
import be.mt.cherry.provisioning.DestinationNumbersProvider;
import be.mt.cherry.provisioning.HandoverNumberProvider;
import be.mt.cherry.servers.ServerPingChecker;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;

import java.io.IOException;

/**
 * Provisionable that takes care of initializing the app after login, so after provisioning the app
 */
public class PostLoginActions implements Provisionable {

    /**
     * Used for resource flags and handed to every provider and checker started after login.
     */
    private final Context mContext;

    public PostLoginActions(Context context) {
        mContext = context;
    }

    /**
     * Steps run in order and nothing is caught, so an exception from one step skips all later
     * ones; for example, a failed destination fetch means the servers are never tested.
     */
    @Override
    public void onProvisioning(ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
        // Handover numbers are fetched only when the config_feature_handover flag is true.
        if (mContext.getResources().getBoolean(R.bool.config_feature_handover)) {
            // Fetch handover numbers
            HandoverNumberProvider.fetchHandoverNumbersFromServer(mContext);
        }
        // apply initial device tweaks
        DeviceTweaks.applyInitialDeviceTweaks(mContext);

        // fetch initial dialing list
        DestinationNumbersProvider myProvider = new DestinationNumbersProvider(mContext);
        myProvider.fetchAllowedDestinations();

        // test servers that have no ping information
        ServerPingChecker pinger = new ServerPingChecker(mContext);
        pinger.testServers();
    }

    @Override
    public void onProvisioned(ProvisioningManager provisioningManager) throws ProvisioningException, IOException {
        // not used
    }

    @Override
    public void onReset(ProvisioningManager provisioningManager) {
        // not used
    }
}
