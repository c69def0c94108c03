/*
 * Runs the troubleshooting tools against a signed-in account: the doctor screen opened from the
 * main menu, the support wizard, its steps one by one, the SIP server ping ranking, the UDP
 * packet-loss test and two hidden screens. Each test starts from a fresh Backend, an empty
 * database and a new sign-in; afterwards the Backend is restarted, sticky EventBus events are
 * cleared and the Wi-Fi signal is set back to full, because tests stop the Backend or lower the
 * signal. Summaries reach the Backend asynchronously, so tests await the recorded
 * `tgp.supportWizardSummary` calls. `texts` and `collect` flatten a screen's visible text so whole
 * result lists can be compared as one string.
 */
package com.jalvador.smartcall.test;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import be.mt.cherry.Global;
import be.mt.cherry.activities.SupportWizardActivity;
import be.mt.cherry.servers.ServerManagerImpl;
import be.mt.cherry.servers.ServerPingChecker;
import be.mt.cherry.supportwizard.TaskLinker;
import be.mt.cherry.supportwizard.WizardTask.Result;
import be.mt.cherry.util.UdpTestResult;
import be.mt.cherry.util.UdpTestUtil;
import be.mt.corelib.activity.CpuActivity;
import be.mt.corelib.activity.PresencingActivityTest;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.doctor.DoctorActivity;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.model.SupportWizardSummary;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvador.smartcall.R;
import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.TestAccounts;
import com.jalvador.smartcall.activity.MainActivity;
import com.jalvador.smartcall.wizard.VirginTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import standin.backend.Backend;
import standin.backend.Peers;

@RunWith(RobolectricTestRunner.class)
public class TroubleshooterTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public final Screens screens = new Screens();

	@Before
	public void signIn() throws Exception {
		TestAccounts.freshBackend();
		TestAccounts.resetDatabase();
		TestAccounts.signIn(app);
	}

	@After
	public void backendUp() throws Exception {
		// Restarted after every test because several tests stop it.
		Backend.start(Backend.DEFAULT_PORT);
		EventBus.getDefault().removeAllStickyEvents();
		ShadowWifiManager.setSignalLevelInPercent(1f);
	}

	@Test
	public void troubleshooterFromTheMenuPassesAndSendsItsSummary() throws Exception {
		MainActivity main = screens.start(MainActivity.class);
		// The options menu is built into a RoboMenu by hand, so `clickMenuItem` can find the
		// troubleshooter item.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(main));
		shadowOf(main).clickMenuItem(R.id.main_menu_troubleshooter);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DoctorActivity.class.getName(), intent.getComponent().getClassName());

		DoctorActivity doctor = screens.start(DoctorActivity.class, intent);
		// The summary is sent in the background, so the test waits until exactly one is recorded.
		await(() -> Backend.recorded("tgp.supportWizardSummary").size() == 1);

		JsonNode summary = Backend.recorded("tgp.supportWizardSummary").get(0);
		assertEquals("Call service", summary.path("failedTestName").asText());
		assertEquals("", summary.path("extraFailedInfo").asText());
		// The screen shows only the step name, with no try-again text, when the Backend answered.
		assertEquals("[Call service]", texts(doctor.findViewById(R.id.doctor_smartcall_test)));
	}

	@Test
	public void troubleshooterWithTheServersDownSaysTryAgainAndResendsItsSummaryLater() throws Exception {
		// With the Backend down the summary cannot be sent, so one row is awaited in the local
		// summary cache instead.
		Backend.stop();
		DoctorActivity doctor = screens.start(DoctorActivity.class);
		DatabaseAccess<SupportWizardSummary> cache = new DatabaseAccess<SupportWizardSummary>(app, SupportWizardSummary.class);
		await(() -> cache.getAll().size() == 1);

		String tryAgain = app.getString(R.string.result_try_again);
		// The step's row then also carries the try-again text.
		assertEquals("[Call service, " + tryAgain + "]", texts(doctor.findViewById(R.id.doctor_smartcall_test)));
		Backend.start(Backend.DEFAULT_PORT);
		TestAccounts.signIn(app);
		App.SupportSummaryManager.sendCachedSummaries();
		// After the restart and a new sign-in, the cached summary is sent with the try-again text
		// as its extra info, and the cache is emptied.
		assertEquals(tryAgain, Backend.recorded("tgp.supportWizardSummary").get(0).path("extraFailedInfo").asText());
		assertEquals(0, cache.getAll().size());
	}

	@Test
	public void wizardStopsAtTheFirstBadStepAndSendsItsSummary() throws Exception {
		// A zero signal makes the network quality step the first bad one.
		wifi(0f);
		SupportWizardActivity wizard = screens.start(SupportWizardActivity.class);
		await(() -> Backend.recorded("tgp.supportWizardSummary").size() == 1);

		assertEquals("Network quality", Backend.recorded("tgp.supportWizardSummary").get(0).path("failedTestName").asText());
		// The wizard's list is the first child of the content frame.
		ListView list = (ListView) ((ViewGroup) wizard.findViewById(android.R.id.content)).getChildAt(0);
		// Steps up to the first bad one are listed, followed by its message; later steps are not
		// shown.
		assertEquals("[Wi-Fi connection, Internet access, Call service, Network quality, "
				+ app.getString(R.string.task_network_quality_poor) + "]", texts(list));
		// Row 2 (Call service) carries the passed icon and row 3 (Network quality) the failed one.
		assertEquals(android.R.drawable.presence_online, icon(list, 2));
		assertEquals(android.R.drawable.presence_busy, icon(list, 3));
	}

	@Test
	public void wizardStepsMeasureWhatTheyNameAndGiveTheirMessages() throws Exception {
		// Copied into a list so steps can be taken by index: 0 is the connection step, 2 the
		// service step, 3 the quality step.
		List<TaskLinker> steps = new ArrayList<TaskLinker>(new VirginTask().getTasks());
		// Mobile data only, and calls over 3G are off by default.
		assertEquals(Result.BAD, steps.get(0).run(app));
		assertEquals(R.string.task_network_connection_problem, steps.get(0).getMessage(Result.BAD));

		TaskLinker service = steps.get(2);
		assertEquals(Result.GOOD, service.run(app));
		// A good result has no message, given as 0.
		assertEquals(0, service.getMessage(Result.GOOD));
		Peers.stop();
		// With Peers stopped the service step is bad; after the restart a wrong stored password
		// makes it bad too.
		assertEquals(Result.BAD, service.run(app));
		assertEquals(R.string.task_smartcall_service_problem, service.getMessage(Result.BAD));
		Peers.start();
		// `commit` writes at once, so the next run reads the wrong password.
		Global.getPrefs(app).edit().putString("account.pass", "wrong").commit();
		assertEquals(Result.BAD, service.run(app));

		TaskLinker quality = steps.get(3);
		// Before `wifi` is called there is no Wi-Fi, so quality is bad.
		assertEquals(Result.BAD, quality.run(app));
		float[] signal = { 1f, 0.5f, 0f };
		Result[] results = { Result.GOOD, Result.OK, Result.BAD };
		int[] messages = { R.string.task_network_quality_good, R.string.task_network_quality_ok, R.string.task_network_quality_poor };
		// Each signal maps to its result and message: 1 to good, 0.5 to ok, 0 to poor.
		for (int i = 0; i < signal.length; i++) {
			wifi(signal[i]);
			assertEquals(results[i], quality.run(app));
			assertEquals(messages[i], quality.getMessage(results[i]));
		}
	}

	@Test
	public void pingCheckerRanksTheSipServersByHowFastTheyAnswer() {
		DatabaseAccess<SipServer> sip = new DatabaseAccess<SipServer>(app, SipServer.class);
		SipServer silent = new SipServer();
		// A server expected to get no answer, so it ranks last.
		silent.url = "127.0.0.1:5999";
		sip.create(silent);
		// Pings every stored SIP server and stores each one's priority, which
		// `getSortedSipServers` then orders by.
		new ServerPingChecker(app).testServers();

		List<SipServer> sorted = new ServerManagerImpl(app).getSortedSipServers();
		assertEquals("127.0.0.1:" + Peers.SIP_PORT, sorted.get(0).url);
		// The Peers server answers and ranks first, with a priority above 0 and below
		// MAX_GOOD_PING; the silent one gets UNREACHABLE.
		assertTrue(sorted.get(0).priority > 0 && sorted.get(0).priority < ServerPingChecker.MAX_GOOD_PING);
		assertEquals(ServerPingChecker.UNREACHABLE, sorted.get(1).priority);
	}

	@Test
	public void udpTestMeasuresPacketLossTowardsTheStunServer() {
		UdpTestResult result = UdpTestUtil.runTest(app, 5);
		assertNull(result.exception);
		// With Peers up, all five packets come back; with Peers stopped, all are lost.
		assertEquals(0.0, result.packetLoss, 0);
		Peers.stop();
		assertEquals(100.0, UdpTestUtil.runTest(app, 2).packetLoss, 0);
		new DatabaseAccess<SonarServer>(app, SonarServer.class).deleteAll();
		// With no Sonar servers stored, the error is reported in the result's exception rather
		// than thrown.
		assertNotNull(UdpTestUtil.runTest(app, 1).exception);
	}

	@Test
	public void hiddenScreensOpen() {
		CpuActivity cpu = screens.start(CpuActivity.class);
		// The CPU screen shows the core count the JVM reports.
		assertTrue(texts(cpu.getWindow().getDecorView()).contains("Cores: " + Runtime.getRuntime().availableProcessors()));
		PresencingActivityTest roster = screens.start(PresencingActivityTest.class);
		assertEquals(0, roster.getListView().getCount());
	}

	/** Wi-Fi connected, with the signal at that share of its range. */
	private void wifi(float signal) {
		// Registers a connected Wi-Fi network, so the steps see Wi-Fi; `signal` is a share from 0
		// to 1.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowWifiManager.setSignalLevelInPercent(signal);
	}

	private static int icon(ListView list, int row) {
		TextView title = (TextView) list.getChildAt(row).findViewById(android.R.id.text1);
		// Index 0 of the compound drawables is the start one; its creating resource id is compared
		// with the platform presence icons.
		return shadowOf(title.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		// Wraps the joined texts in brackets, so an empty screen gives "[]".
		return "[" + out + "]";
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty TextViews add nothing; texts are joined with ", ", so "A", "" and "B" give "A, B".
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			out.append(out.length() > 0 ? ", " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
