/*
 * Robolectric tests for server selection and the server lists of a signed-in test account. They
 * check that the SIP server list moves on and wraps around, and that provisioning depends on the
 * stored SonarServer rows. They also check that the list providers empty on reset and refill on
 * sign-in. The last test shows that testing an access point raises a notification only when SIP
 * cannot be reached and TURN is off.
 */
package be.mt.cherry.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import be.mt.cherry.Global;
import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.dao.provider.KeyholeProvider;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AccessPointConfiguration;
import be.mt.corelib.model.SonarServer;

import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.auth.VirginAuthManager;
import com.jalvador.smartcall.remote.jsonrpc.VirginApiProviderRPC;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Runs before every test in this order: backend reset, database reset, then sign-in, so
		// each test sees only what this sign-in fetched.
		TestAccounts.freshBackend();
		TestAccounts.resetDatabase();
		TestAccounts.signIn(app);
	}

	@Test
	public void sipServersAreTriedInTurnAndTheListsDecideProvisioning() {
		ServerManagerImpl servers = new ServerManagerImpl(app);
		// The backend lists a single SIP server, so moving on returns null at once.
		assertEquals("127.0.0.1:5060", servers.getCurrentServer().url);
		assertNull(servers.moveToNextServer());
		assertFalse(servers.hasMoreServers());
		// An exhausted list starts over.
		assertEquals("127.0.0.1:5060", servers.getCurrentServer().url);
		try {
			// Asking for this URL throws IllegalStateException.
			servers.getKeyholeServerUrl();
			fail();
		} catch (IllegalStateException expected) {
			// Incoming VoIP is off in this app: no XMPP server list is fetched.
		}

		assertTrue(CherryUtils.isApplicationProvisioned(app));
		// Deleting the stored SonarServer rows alone makes the app count as not provisioned, and
		// updateServerList brings them back.
		new DatabaseAccess<SonarServer>(app, SonarServer.class).deleteAll();
		assertFalse(CherryUtils.isApplicationProvisioned(app));
		servers.updateServerList();
		assertTrue(CherryUtils.isApplicationProvisioned(app));
	}

	@Test
	public void serverListsGiveWhatASignOutOrTheNextFetchLeft() throws Exception {
		SpearProvider spear = App.Data.getListProvider(SpearProvider.class);
		SonarProvider sonar = App.Data.getListProvider(SonarProvider.class);
		// Spear's entry matches the SIP server URL above, and Sonar's entries are the SonarServer
		// rows that SipSettingsFactory reads as TURN servers.
		assertEquals(Arrays.asList("127.0.0.1:5060"), spear.getData());
		assertEquals(Arrays.asList("127.0.0.1:3478"), sonar.getData());
		// reset empties both lists, and signing in again refills them with the same entries.
		App.ProvisioningManager.reset();
		assertEquals(Collections.emptyList(), spear.getData());
		assertEquals(Collections.emptyList(), sonar.getData());
		TestAccounts.signIn(app);
		assertEquals(Arrays.asList("127.0.0.1:5060"), spear.getData());
		assertEquals(Arrays.asList("127.0.0.1:3478"), sonar.getData());

		VirginApiProviderRPC remote = new VirginApiProviderRPC(app, App.AppInfo.versionName, App.Data.getListProvider(OspreyProvider.class));
		// Keyhole is not filled at sign-in; it stays empty until an explicit refresh.
		KeyholeProvider keyhole = new KeyholeProvider(app, App.AppInfo, remote,
				new VirginAuthManager(app, remote, App.AppInfo.accountType, App.AppInfo.flavour));
		assertEquals(Collections.emptyList(), keyhole.getData());
		keyhole.refresh();
		assertEquals(Arrays.asList("127.0.0.1"), keyhole.getData());
	}

	@Test
	public void anAccessPointThatBlocksSipOffersFirewallEvasionUnlessTurnIsOn() throws Exception {
		// Port 0 picks a free local port. While this socket is open, SIP is reachable and the test
		// raises no notification.
		ServerSocket sip = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Points the only SIP server at this socket, so the access-point test connects to it.
		App.Data.getListProvider(SpearProvider.class).saveToDB(Collections.singletonList("127.0.0.1:" + sip.getLocalPort()));
		assertEquals(0, testAccessPoint());
		sip.close();
		// Once the socket is closed, the connection fails and one notification appears.
		assertEquals(1, testAccessPoint());

		// Cleared first, so the count below reflects only the run with TURN on.
		notifications().cancelAll();
		Global.getPrefs(app).edit().putBoolean("security.useturn", true).commit();
		// With TURN enabled, the same blocked SIP port raises no notification.
		assertEquals(0, testAccessPoint());
		// One access point, one stored configuration.
		assertEquals(1, new DatabaseAccess<AccessPointConfiguration>(app, AccessPointConfiguration.class).getAll().size());
	}

	/**
	 * Tests the current access point and returns how many notifications are showing. Each run must
	 * leave the configuration not needing a retest.
	 */
	private int testAccessPoint() {
		AccessPointConfigurationManager manager = new AccessPointConfigurationManager(app);
		manager.testAndUpdateAccessPointConfiguration(manager.getCurrentAccessPointConfiguration());
		assertFalse(manager.getCurrentAccessPointConfiguration().needsRetest());
		return shadowOf(notifications()).size();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
