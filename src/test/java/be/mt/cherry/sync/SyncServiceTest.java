/*
 * Robolectric tests of SyncService, run the way the system would run it. A broadcast or a
 * connection event requests a sync, and runRequestedSync checks that exactly one SyncService start
 * was requested with the expected interval. It then builds and starts that service and waits until
 * the service stops itself. The tests cover boot alarms, daily handover numbers, weekly call
 * permissions, version deprecation and resending cached summaries when Wi-Fi comes up.
 */
package be.mt.cherry.sync;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.cherry.provisioning.HandoverNumbers;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AccessPointConfiguration;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.PhoneNumber;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.provisioning.activity.VersionDeprecatedActivity;
import be.mt.corelib.service.ConnectionService;

import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.activity.MainActivity;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts activities such as MainActivity inside the test.
	 */
	@Rule
	public final Screens screens = new Screens();

	@Before
	public void setUp() throws Exception {
		// Each test begins with a fresh backend and an empty database, and signs in itself only
		// when it needs an account.
		TestAccounts.freshBackend();
		TestAccounts.resetDatabase();
	}

	@After
	public void tearDown() {
		// Sticky events stay on the default bus after a test ends, so they are removed to keep the
		// next test independent.
		EventBus.getDefault().removeAllStickyEvents();
	}

	@Test
	public void bootSchedulesTheDailyAndWeeklyAlarms() throws Exception {
		// Boot requests a sync only when signed in, as bootWhenSignedOutRequestsNothing shows.
		TestAccounts.signIn(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runRequestedSync(SyncService.SYNC_INTERVAL_BOOT);

		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Two repeating alarms, one daily and one weekly.
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(AlarmManager.RTC, alarm.getType());
			// Firing an alarm must start SyncService. The interval extra of that start tells which
			// alarm fired, and the repeat interval must match: INTERVAL_DAY for the daily alarm,
			// WEEKLY_INTERVAL_MSEC for the other.
			alarm.operation.send();
			// Idling the main looper delivers the pending intent, so the service start is recorded
			// before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			int op = shadowOf(app).getNextStartedService().getIntExtra(SyncService.SYNC_INTERVAL, 0);
			assertEquals(op == SyncService.SYNC_INTERVAL_1_DAY ? AlarmManager.INTERVAL_DAY : SyncService.WEEKLY_INTERVAL_MSEC,
					alarm.getIntervalMs());
		}
	}

	@Test
	public void bootWhenSignedOutRequestsNothing() {
		// Without signIn there is no account, so boot starts no service at all.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void dailySyncStoresTheHandoverNumbersInTheProviderAndTheContact() throws Exception {
		TestAccounts.signIn(app);
		// Each pass sends the request broadcast, then runs the started service to completion.
		for (int run = 0; run < 2; run++) {
			request(SyncService.SYNC_INTERVAL_1_DAY);
			runRequestedSync(SyncService.SYNC_INTERVAL_1_DAY);
		}
		// Queried as the call screen does; a second run replaces the rows.
		Cursor numbers = app.getContentResolver().query(HandoverNumbers.getContentUri(app), null, "mcc = ? ", new String[] { "234" },
				null);
		// One row for mcc 234 after two runs.
		assertEquals(1, numbers.getCount());
		numbers.moveToFirst();
		assertEquals("+442071234567", numbers.getString(numbers.getColumnIndex("number")));
		numbers.close();

		List<ContentProviderOperation> phones = shadowOf(app.getContentResolver())
				.getContentProviderOperations(ContactsContract.AUTHORITY);
		// A single batch operation on the contacts authority, aimed at the Data table.
		assertEquals(1, phones.size());
		assertEquals(ContactsContract.Data.CONTENT_URI, phones.get(0).getUri());
		boolean named = false;
		// At least one inserted row must carry the contact name resource as its display name, and
		// |= stays true once any row matches.
		for (InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
			ContentValues values = insert.getContentValues();
			named |= app.getString(R.string.ho_contact_name).equals(values.get(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
		}
		assertTrue(named);
		// Stores the time of the last daily sync, where zero means it never ran.
		assertTrue(Global.getPrefs(app).getLong("sync.lastdaily", 0) > 0);
	}

	@Test
	public void weeklySyncDecidesWhichNumbersMayBeCalled() throws Exception {
		TestAccounts.signIn(app);
		request(SyncService.SYNC_INTERVAL_1_WEEK);
		runRequestedSync(SyncService.SYNC_INTERVAL_1_WEEK);

		// After the weekly sync one UK number may be called, while another UK number and a German
		// number may not.
		assertTrue(new PhoneNumber("+447700900123").isLegalToCall(app));
		assertFalse(new PhoneNumber("+449012345678").isLegalToCall(app));
		assertFalse(new PhoneNumber("+4915112345678").isLegalToCall(app));
		assertTrue(Global.getPrefs(app).getLong("sync.lastweekly", 0) > 0);
	}

	@Test
	public void deprecatedFlagIsClearedWhenTheServersStillListThisVersion() throws Exception {
		TestAccounts.signIn(app);
		// Set beforehand, so clearing it can only come from the launch sync.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_VERSION_DEPRECATED", true).commit();

		// Starting the main screen requests the app-launch sync, which also schedules the same two
		// alarms as boot.
		screens.start(MainActivity.class);
		runRequestedSync(SyncService.SYNC_INTERVAL_APP_LAUNCH);

		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_VERSION_DEPRECATED", true));
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void anUnlistedVersionOpensTheUpgradeScreen() throws Exception {
		// An older version name plus a rebuilt AppInfo make the app report a version the backend
		// does not list.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		App.AppInfo = new AppInfo(app);

		// Binding the connection service with firstActivityCall set is what requests the
		// app-launch sync here.
		Robolectric.buildService(ConnectionService.class, new Intent().putExtra("firstActivityCall", true)).create().bind();
		runRequestedSync(SyncService.SYNC_INTERVAL_APP_LAUNCH);

		Intent upgrade = shadowOf(app).getNextStartedActivity();
		assertEquals(VersionDeprecatedActivity.class.getName(), upgrade.getComponent().getClassName());
		// The screen is started from a service, so the intent needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((upgrade.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Opening the upgrade screen is what sets the deprecated flag.
		screens.start(VersionDeprecatedActivity.class, upgrade);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREF_VERSION_DEPRECATED", false));
	}

	@Test
	public void wifiComingUpResendsCachedSummariesAndTestsTheAccessPoint() throws Exception {
		// Sent while signed out: both are kept for later.
		CallSummary call = new CallSummary();
		call.setNumber("+442071234567");
		call.setQualityRating(4);
		// While signed out, both summaries are kept in the database instead of being sent.
		App.CallSummaryManager.sendCallSummary(call);
		App.SupportSummaryManager.sendSupportWizzardSummary(new SupportWizardSummary(app));
		assertEquals(1, new DatabaseAccess<CallSummary>(app, CallSummary.class).getAll().size());
		assertEquals(1, new DatabaseAccess<SupportWizardSummary>(app, SupportWizardSummary.class).getAll().size());

		TestAccounts.signIn(app);
		// The connection service must exist to react to the connectivity broadcast.
		Robolectric.buildService(ConnectionService.class).create();
		// This BSSID is the key under which the access-point configuration is stored and looked up
		// below.
		connectWifi("00:11:22:33:44:55");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runRequestedSync(SyncService.SYNC_INTERVAL_WIFI_CONNECTED);

		// The first recorded callSummaryEx request carries the rating of 4 set above, so the
		// cached summary was sent as stored.
		assertEquals(4, Backend.recorded("tgp.callSummaryEx").get(0).path("quality_rating").asInt());
		assertEquals(1, Backend.recorded("tgp.supportWizardSummary").size());
		// Summaries that were sent are removed from the local cache.
		assertTrue(new DatabaseAccess<CallSummary>(app, CallSummary.class).getAll().isEmpty());
		assertTrue(new DatabaseAccess<SupportWizardSummary>(app, SupportWizardSummary.class).getAll().isEmpty());

		AccessPointConfiguration ap = new DatabaseAccess<AccessPointConfiguration>(app, AccessPointConfiguration.class)
				.getByKeyAndValue("bssid", "00:11:22:33:44:55");
		assertFalse(ap.needsRetest());
	}

	/** Skips the main screen's binding of the connection service. */
	private Intent nextStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Connection service starts may come before or between sync starts. They are skipped, so
		// this returns the next other service or null when none remain.
		while (started != null && ConnectionService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		return started;
	}

	private void connectWifi(String bssid) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric has no real network, so the shadows report one connected Wi-Fi network as
		// both the Wi-Fi entry and the active one.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		// The Wi-Fi manager reports this BSSID as the current connection.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private void request(int op) {
		// Broadcast that asks for a sync with the given interval, the same request the daily and
		// weekly tests send.
		app.sendBroadcast(new Intent("be.mt.cherry.syncrequest").putExtra(SyncService.SYNC_INTERVAL, op));
	}

	/** Runs the sync the last broadcasts asked for, as the system would start it, until it stops itself. */
	private void runRequestedSync(int op) throws Exception {
		// Delivers the queued broadcasts, so their service starts are recorded before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = nextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		// The start must carry the interval that was asked for, which tells the broadcast paths
		// apart.
		assertEquals(op, started.getIntExtra(SyncService.SYNC_INTERVAL, 0));
		// With this app's flags (no presencing, no incoming VoIP, not always running) nothing else is started.
		assertNull(nextStartedService());
		// startCommand with flags 0 and start id 1, as for a first start.
		SyncService service = Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1).get();
		// Blocks until the service calls stopSelf, so its results are in place for the asserts
		// that follow.
		await(() -> shadowOf(service).isStoppedBySelf());
	}
}
