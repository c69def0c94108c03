/*
 * Loads and saves the settings row for the Wi-Fi access point the device is on, found by its BSSID
 * through a generic database accessor. A caller gets the current configuration, may change it, and
 * stores it with updateAccessPointConfiguration, which inserts or updates by id.
 * testAndUpdateAccessPointConfiguration adds a SIP server reachability test before storing and
 * blocks on network connects, so it belongs off the UI thread.
 */
package be.mt.cherry.servers;

import android.content.Context;

import be.mt.cherry.CherryNotificationManager;
import be.mt.cherry.Global;
import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AccessPointConfiguration;
import be.mt.corelib.model.SipServer;

/**
 * Per Wi-Fi access point settings, stored by BSSID.
 */
public class AccessPointConfigurationManager {

	/**
	 * Connection attempts per test; ServerPingChecker averages them and reports UNREACHABLE if any
	 * one of them fails.
	 */
	private static final int PING_COUNT = 3;

	private final Context mContext;
	private final DatabaseAccess<AccessPointConfiguration> mRepo;

	public AccessPointConfigurationManager(Context context) {
		mContext = context;
		mRepo = new DatabaseAccess<AccessPointConfiguration>(context, AccessPointConfiguration.class);
	}

	/**
	 * Never null: an access point seen for the first time (or no Wi-Fi, whose BSSID is the
	 * "not found" text) gets a new, not yet stored configuration.
	 */
	public AccessPointConfiguration getCurrentAccessPointConfiguration() {
		String bssid = NetworkUtil.getWifiBssid(mContext);
		AccessPointConfiguration config = mRepo.getByKeyAndValue("bssid", bssid);
		if (config == null) {
			config = new AccessPointConfiguration();
			config.bssid = bssid;
		}
		return config;
	}

	public void updateAccessPointConfiguration(AccessPointConfiguration config) {
		// id 0 marks a configuration that was never stored, which is what
		// getCurrentAccessPointConfiguration returns for a new BSSID.
		if (config.id == 0) {
			mRepo.create(config);
		} else {
			mRepo.update(config);
		}
	}

	/**
	 * Checks that the current SIP server can be reached through this access point. If not, and
	 * TURN is off, a firewall probably blocks SIP: the user is offered firewall evasion.
	 */
	public void testAndUpdateAccessPointConfiguration(AccessPointConfiguration config) {
		SipServer server = new ServerManagerImpl(mContext).getCurrentServer();
		if (server != null) {
			int ping = new ServerPingChecker(mContext).testServer(server.url, PING_COUNT);
			boolean turnEnabled = Global.getPrefs(mContext).getBoolean("security.useturn", false);
			if (ping == ServerPingChecker.UNREACHABLE && !turnEnabled) {
				CherryNotificationManager.notifyFirewallDetected(mContext);
			}
		}
		// Stamped and stored even when there is no current server or the ping failed, so every
		// test call records its time.
		config.lastTestTimestamp = System.currentTimeMillis();
		updateAccessPointConfiguration(config);
	}
}
