/*
 * Exercises the main screen: its dialer, recent-calls and contacts pages, its menu, its
 * notifications and its start-up checks. AsyncTasks are routed to a paused executor, so network
 * and status checks run only when a test calls settle, which also idles the main looper to deliver
 * their results. Call-log and phone rows come from the in-memory Rows provider registered for both
 * authorities, and tests insert them through the content resolver before the screen starts. launch
 * opens the screen through the Screens rule, start signs in first, and tearDown clears
 * CallService.isCallRunning, which one test sets.
 */
package com.jalvador.smartcall.activity;

import static com.jalvador.smartcall.TestAccounts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import be.mt.cherry.CherryNotificationManager;
import be.mt.cherry.Global;
import be.mt.cherry.activities.AboutActivity;
import be.mt.cherry.activities.CallSummaryActivity;
import be.mt.cherry.activities.SupportWizardActivity;
import be.mt.corelib.activity.FaqActivity;
import be.mt.corelib.activity.InCallActivity;
import be.mt.corelib.activity.TourActivity;
import be.mt.corelib.application.BaseApplication.App;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.doctor.DoctorActivity;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.fragment.ContactsFragment;
import be.mt.corelib.fragment.DialerFragment;
import be.mt.corelib.fragment.RecentCallsFragment;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.service.CallService;
import be.mt.corelib.service.ConnectionService;

import com.actionbarsherlock.widget.SearchView;
import com.jalvador.smartcall.R;
import com.jalvador.smartcall.Screens;
import com.jalvador.smartcall.TestAccounts;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCallLogCalls;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Assigned in setUp rather than at declaration.
	 */
	private Application app;
	/** Runs the screens' AsyncTasks (network check, status check) only when a test says so. */
	private final PausedExecutorService background = new PausedExecutorService();
	@Rule
	public final Screens screens = new Screens();

	@Before
	public void setUp() throws Exception {
		TestAccounts.freshBackend();
		// Sticky events left over from earlier tests would otherwise be delivered to the new
		// screen as soon as it registers on the bus.
		EventBus.getDefault().removeAllStickyEvents();
		app = RuntimeEnvironment.getApplication();
		// The executor must be set before any screen starts, or the screen's tasks would not queue
		// on the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Each registration creates its own Rows instance, and so its own in-memory database, for
		// the call log and for phone numbers.
		Robolectric.setupContentProvider(Rows.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(Rows.class, Phone.CONTENT_URI.getAuthority());
	}

	@AfterClass
	public static void stopBackend() {
		Backend.stop();
	}

	@After
	public void tearDown() {
		// The call-screen test sets this flag to true, and left set it would send every later main
		// screen straight to the call screen.
		CallService.isCallRunning.set(false);
	}

	/**
	 * Signs in first, then launches. Tests that sign in themselves, or with a particular number,
	 * call launch directly.
	 */
	private MainActivity start(Intent intent) throws Exception {
		TestAccounts.signIn(app);
		return launch(intent).get();
	}

	/** The screen as the system starts it; closed after the test, so it leaves the event bus. */
	private ActivityController<MainActivity> launch(Intent intent) {
		return screens.open(MainActivity.class, intent);
	}

	private MainActivity start() throws Exception {
		return start(new Intent(app, MainActivity.class));
	}

	@Test
	public void theMissedCallNotificationOpensTheRecentCallsPageAndTabsFollowThePages() throws Exception {
		TestAccounts.signIn(app);
		// The test then takes the saved intent of the notification's PendingIntent and launches
		// with it, as a tap would.
		CherryNotificationManager.notifyMissedCall(app, null, "02012345678", 0);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		MainActivity activity = launch(tapped).get();

		Class<?>[] pages = { DialerFragment.class, RecentCallsFragment.class, ContactsFragment.class };
		assertEquals(pages.length, pager(activity).getAdapter().getCount());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], pageFragment(activity, i).getClass());
		}
		// The notification opens page 1, the action-bar tab follows it, and opening the screen
		// clears the notification.
		assertEquals(1, pager(activity).getCurrentItem());
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(0, shadowOf(notifications).size());

		// Checks both directions: a tab click moves the pager, and a pager move selects the tab.
		tabs(activity).get(2).performClick();
		assertEquals(2, pager(activity).getCurrentItem());
		pager(activity).setCurrentItem(0);
		assertEquals(0, activity.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void theDialerSendsTheDialledNumberToTheOutgoingCallScreen() throws Exception {
		MainActivity activity = start();
		// With checkActivities on, startActivity fails when no activity resolves, so the call
		// intent must match a declared activity.
		shadowOf(app).checkActivities(true);
		View dialer = activity.findViewById(R.id.dialer);
		TextView number = find(dialer, EditText.class, null, new ArrayList<EditText>()).get(0);
		// A long press on 0 types "+".
		find(dialer, Button.class, "0", new ArrayList<Button>()).get(0).performLongClick();
		assertEquals("+", number.getText().toString());
		// "<" deletes the "+" and 112 is typed in the special-number colour. Next, "<<<" clears
		// those three digits, 020123456789 is typed, and the final "<" drops the last 9, leaving
		// 02012345678 in the default colour.
		press(dialer, "<112");
		assertEquals(app.getResources().getColor(R.color.textstate_special), number.getCurrentTextColor());
		press(dialer, "<<<020123456789<");
		assertEquals(app.getResources().getColor(R.color.textstate_default), number.getCurrentTextColor());
		assertEquals("02012345678", number.getText().toString());

		activity.findViewById(R.id.dialButton).performClick();

		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.config_outgoing_call_intent), call.getAction());
		assertEquals("tel://02012345678", call.getDataString());
		assertEquals(NewOutgoingCallActivityPrivileged.class.getName(), call.resolveActivity(app.getPackageManager()).getClassName());
		// Dialling clears the field.
		assertEquals("", number.getText().toString());
	}

	@Test
	public void anEmptyDialerShowsTheLastDialledNumberAndTheComboOpensTheSuperuserScreen() throws Exception {
		// Sets the last outgoing number in the shadow call log, which the empty-dialer case below
		// reads back.
		ShadowCallLogCalls.setLastOutgoingCall("02012345678");
		MainActivity activity = start();
		View dialer = activity.findViewById(R.id.dialer);
		TextView number = find(dialer, EditText.class, null, new ArrayList<EditText>()).get(0);

		// On an empty dialer the first press only fills in the last number, formatted with spaces.
		// The second press dials it.
		activity.findViewById(R.id.dialButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("020 1234 5678", number.getText().toString());
		activity.findViewById(R.id.dialButton).performClick();
		assertEquals("020 1234 5678", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart().substring(2));

		// Typing this code starts the superuser intent and clears the field.
		press(dialer, "##4242##");
		assertEquals(activity.getString(R.string.config_superuser_intent), shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals("", number.getText().toString());
	}

	@Test
	public void theNetworkStateShowsInThePreCallIndicatorAndMarksCallsWithoutNetwork() throws Exception {
		MainActivity activity = start();
		TextView vqi = find(activity.findViewById(R.id.vqi_container), TextView.class, null, new ArrayList<TextView>()).get(0);
		// With no Wi-Fi set, the queued check reports not connected and dialling adds
		// EXTRA_BAD_VQ.
		settle();
		assertEquals(activity.getString(R.string.connection_status_not_connected), vqi.getText().toString());
		assertTrue(dial(activity, "02012345678").getBooleanExtra("EXTRA_BAD_VQ", false));

		// Wi-Fi comes up; the connectivity check reaches the backend's peers.
		wifi(NetworkInfo.State.CONNECTED);
		// Creating ConnectionService updates the indicator at once. The settle that follows
		// confirms that the background check keeps it connected.
		Robolectric.buildService(ConnectionService.class).create();
		assertEquals(activity.getString(R.string.connection_status_connected), vqi.getText().toString());
		settle();
		assertEquals(activity.getString(R.string.connection_status_connected), vqi.getText().toString());
		assertFalse(dial(activity, "02012345678").hasExtra("EXTRA_BAD_VQ"));

		wifi(NetworkInfo.State.DISCONNECTED);
		// Receivers get the broadcast only once the main looper is idled, so the idle comes before
		// settle runs the new check.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		settle();
		assertEquals(activity.getString(R.string.connection_status_not_connected), vqi.getText().toString());
		assertTrue(dial(activity, "02012345678").getBooleanExtra("EXTRA_BAD_VQ", false));
	}

	@Test
	public void aRecentCallIsCalledBackWithATap() throws Exception {
		// The missed call is older (date 1000) than Ann's (date 2000), so Ann is row 0 and the
		// unknown number is row 1. Tapping the unknown row starts nothing.
		logCall("-1", CallLog.Calls.MISSED_TYPE, null, 1000);
		logCall("02012345678", CallLog.Calls.OUTGOING_TYPE, "Ann", 2000);
		MainActivity activity = start();
		tabs(activity).get(1).performClick();
		final ListView list = (ListView) pageFragment(activity, 1).getView().findViewById(android.R.id.list);
		// The list becomes visible once its data arrives. populateItems then builds the child
		// views so that getChildAt can read their texts.
		await(new Callable<Boolean>() {
			public Boolean call() { return list.getVisibility() == View.VISIBLE; }
		});
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("Ann\n"));
		assertTrue(((TextView) list.getChildAt(1)).getText().toString().startsWith(activity.getString(R.string.unknown) + "\n"));

		shadowOf(list).performItemClick(1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(list).performItemClick(0);
		assertEquals("tel://02012345678", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void contactsAreFilteredByNameOrNumberAndCalledWithATap() throws Exception {
		addPhone("Ann", "02012345678");
		addPhone("Bob", "07700900456");
		MainActivity activity = start();
		tabs(activity).get(2).performClick();
		final ListView list = find(pageFragment(activity, 2).getView(), ListView.class, null, new ArrayList<ListView>()).get(0);
		// Rows arrive asynchronously, so awaitRows polls until the names match exactly.
		awaitRows(list, "Ann", "Bob");

		// "bo" matches Bob by name despite the case difference, and "0201" matches Ann by number.
		search(activity, "bo");
		awaitRows(list, "Bob");
		search(activity, "0201");
		awaitRows(list, "Ann");
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertEquals("tel://02012345678", shadowOf(activity).getNextStartedActivity().getDataString());

		// Leaving the contacts page clears the filter, so both rows come back.
		tabs(activity).get(0).performClick();
		awaitRows(list, "Ann", "Bob");
	}

	@Test
	public void searchIsOnlyOnTheContactsPageAndBackLeavesTheAppRunning() throws Exception {
		MainActivity activity = start();
		RoboMenu menu = new RoboMenu(activity);
		// Before the contacts page is selected, the menu has no search item and onSearchRequested
		// returns false. On the contacts page the item is visible and the request is accepted.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNull(menu.findItem(R.id.search_contacts));
		assertFalse(activity.onSearchRequested());

		tabs(activity).get(2).performClick();
		menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertTrue(menu.findItem(R.id.search_contacts).isVisible());
		assertTrue(activity.onSearchRequested());

		// Back moves the task to the background instead of finishing the screen.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theMenuOpensEachScreenAndInvitesAFriendWithTheOspreyLink() throws Exception {
		MainActivity activity = start();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity));
		// items and screens are parallel arrays: each menu id must open the class at the same
		// index.
		int[] items = { R.id.main_menu_faqs, R.id.main_menu_tour, R.id.main_menu_troubleshooter, R.id.main_menu_settings,
				R.id.main_menu_info, R.id.main_menu_wizard };
		Class<?>[] screens = { FaqActivity.class, TourActivity.class, DoctorActivity.class, PreferencesActivity.class,
				AboutActivity.class, SupportWizardActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(activity).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		assertTrue(shadowOf(activity).clickMenuItem(R.id.main_menu_share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String user = Global.getPrefs(app).getString(Global.PREF_USER, null);
		// The link is Backend.baseUrl() plus "/invite" plus the username from its seventh
		// character on.
		String link = Backend.baseUrl() + "/invite" + user.substring(6);
		assertEquals("Try smartcall for calls over Wi-Fi: " + link, share.getStringExtra(Intent.EXTRA_TEXT));
		// Fetches the link from Backend over HTTP to confirm that it serves the invite page.
		HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("Invite a friend"));
	}

	@Test
	public void aRunningCallTakesTheMainScreenBackToTheCallScreen() throws Exception {
		// With a call flagged as running, the main screen opens InCallActivity as soon as it
		// starts.
		CallService.isCallRunning.set(true);
		MainActivity activity = start();
		assertEquals(InCallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startingReportsTheVersionRefreshesSpecialNumbersAndChecksTheAccountStatus() throws Exception {
		TestAccounts.signIn(app, "02087654321");
		// The special numbers are emptied so that "08001234" starts as UNRECOGNIZED and can become
		// REDIRECT_POPUP only through the refresh the screen starts.
		new DatabaseAccess<SpecialNumber>(app, SpecialNumber.class).deleteAll();
		assertEquals(SpecialNumber.ACTION.UNRECOGNIZED, App.SpecialNumberManager.getAction("08001234"));
		final MainActivity activity = launch(new Intent(app, MainActivity.class)).get();
		// Both conditions are reached without settle, so the version report and the refresh do not
		// wait on the paused executor.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !Backend.recorded("whl.reportClientVersionEx").isEmpty()
						&& App.SpecialNumberManager.getAction("08001234") == SpecialNumber.ACTION.REDIRECT_POPUP;
			}
		});
		// No dialog exists until settle runs the queued status check. After that, the suspended
		// dialog appears, and its positive button leaves the screen running.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		settle();
		AlertDialog suspended = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.c8_5_dialog_usersuspended_title), shadowOf(suspended).getTitle().toString());
		suspended.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theSimOfTheFirstRunIsKeptAndWithTheCheckOffAnotherSimIsAccepted() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId("234150000000001");
		// The first run stores the subscriber id under user.IMSI. A second launch with a different
		// id shows no invalid-SIM dialog and does not finish.
		start(new Intent(app, MainActivity.class).putExtra(MainActivity.ACTIVITY_FIRSTRUN, true));
		assertEquals("234150000000001", Global.getPrefs(app).getString("user.IMSI", null));

		shadowOf(telephony).setSubscriberId("234150000000002");
		MainActivity activity = launch(new Intent(app, MainActivity.class)).get();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragmentInvalidSIMDialog"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theRatingScreenOfTheCallResultIsOpenedOnlyIfItIsTheApps() throws Exception {
		Intent rating = new Intent(app, CallSummaryActivity.class);
		// A summary intent that targets the app's CallSummaryActivity is started. A VIEW intent
		// for an outside URL is ignored.
		MainActivity activity = start(new Intent(app, MainActivity.class).putExtra(Call.EXTRA_SUMMARY_INTENT, rating));
		assertEquals(CallSummaryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		Intent outside = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/"));
		activity = launch(new Intent(app, MainActivity.class).putExtra(Call.EXTRA_SUMMARY_INTENT, outside)).get();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theFirewallNotificationOffersTheWorkaroundAndAVerificationLinkConfirmsTheNumber() throws Exception {
		TestAccounts.signIn(app);
		CherryNotificationManager.notifyFirewallDetected(app);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// The controller is kept so that a new intent can be delivered to the same screen later.
		ActivityController<MainActivity> controller = launch(tapped);
		assertEquals(0, shadowOf(notifications).size());
		CherryDialogFragment offer = (CherryDialogFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("fragmentEnablefirewallEvasionDialog");
		// Accepting the offer sets security.useturn and shows a toast.
		offer.getPositiveButton().performClick();
		assertTrue(Global.getPrefs(app).getBoolean("security.useturn", false));
		assertEquals(app.getString(R.string.toast_firewallevasion_enabled), ShadowToast.getTextOfLatestToast());

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("smartcall://verified")));
		shadowOf(Looper.getMainLooper()).idle();
		CherryDialogFragment verified = (CherryDialogFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("fragmentNumberVerificationDialog");
		assertEquals(app.getString(R.string.number_verification_success), shadowOf(verified.getDialog()).getTitle());
	}

	// --- helpers

	/** Presses the dial pad's keys; "<" is the delete key. */
	private static void press(View dialer, String keys) {
		// '<' clicks the first ImageButton, and any other character clicks the Button showing that
		// character. A key with no matching view throws IndexOutOfBoundsException.
		for (char key : keys.toCharArray()) {
			(key == '<' ? find(dialer, ImageButton.class, null, new ArrayList<ImageButton>()) : find(dialer, Button.class,
					String.valueOf(key), new ArrayList<Button>())).get(0).performClick();
		}
	}

	private void wifi(NetworkInfo.State state) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi as available and in the given state, with subtype 0 and no detailed state.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	/**
	 * Sets the number directly, presses dial and returns the intent that was started, or null if
	 * none was.
	 */
	private static Intent dial(MainActivity activity, String number) {
		TextView field = find(activity.findViewById(R.id.dialer), EditText.class, null, new ArrayList<EditText>()).get(0);
		field.setText(number);
		activity.findViewById(R.id.dialButton).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The keys are CallLog.Calls column names, which match the columns of the provider's calls
	 * table.
	 */
	private void logCall(String number, int type, String name, long date) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.TYPE, type);
		call.put(CallLog.Calls.CACHED_NAME, name);
		call.put(CallLog.Calls.DATE, date);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}

	/**
	 * Phone.NUMBER and Phone.TYPE are the data1 and data2 columns of the provider's phones table.
	 */
	private void addPhone(String name, String number) {
		ContentValues phone = new ContentValues();
		phone.put(Phone.DISPLAY_NAME, name);
		phone.put(Phone.NUMBER, number);
		phone.put(Phone.TYPE, Phone.TYPE_HOME);
		app.getContentResolver().insert(Phone.CONTENT_URI, phone);
	}

	/** Types the query into the search view of the action bar menu as it is now built. */
	private static void search(MainActivity activity, String query) {
		// The menu is rebuilt on every call because the search item exists only while the contacts
		// page is current.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// The action view is a group whose first child is the SearchView. A page without the item
		// throws NullPointerException here.
		SearchView search = (SearchView) ((ViewGroup) menu.findItem(R.id.search_contacts).getActionView()).getChildAt(0);
		search.setIconified(false);
		// Passing false changes the query without submitting it.
		search.setQuery(query, false);
	}

	private static void awaitRows(final ListView list, final String... names) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				List<String> shown = new ArrayList<String>();
				// Reads display_name from each cursor row the adapter holds. await retries until
				// those names equal the expected ones in order.
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Cursor row = (Cursor) list.getAdapter().getItem(i);
					shown.add(row.getString(row.getColumnIndex(Phone.DISPLAY_NAME)));
				}
				return shown.equals(Arrays.asList(names));
			}
		});
	}

	private static ViewPager pager(MainActivity activity) {
		return (ViewPager) activity.findViewById(R.id.viewpager);
	}

	private static Fragment pageFragment(MainActivity activity, int page) {
		return ((FragmentPagerAdapter) pager(activity).getAdapter()).getItem(page);
	}

	private static List<View> tabs(MainActivity activity) {
		List<View> tabs = new ArrayList<View>();
		for (View view : find(activity.getWindow().getDecorView(), View.class, null, new ArrayList<View>())) {
			// Tabs are matched by the simple class name "TabView" and collected in tree order. The
			// tests use indices 0 to 2 on the assumption that this order follows the pages.
			if (view.getClass().getSimpleName().equals("TabView")) {
				tabs.add(view);
			}
		}
		return tabs;
	}

	/** One round of the screens' background tasks and their results. */
	private void settle() {
		// runAll runs the queued tasks, and idle delivers their results on the main looper. Tasks
		// queued by those results wait for the next settle.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views under root that are of the class and, if text is given, show it. */
	@SuppressWarnings("unchecked")
	private static <V extends View> List<V> find(View root, Class<V> type, String text, List<V> found) {
		// The TextView cast runs only when text is given, so text may be passed only for types
		// that are TextViews.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			found.add((V) root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				find(((ViewGroup) root).getChildAt(i), type, text, found);
			}
		}
		return found;
	}

	/** The system's call log and phone numbers: one SQLite table per path's last segment. */
	public static class Rows extends ContentProvider {
		/**
		 * The in-memory database behind this provider instance, opened in onCreate.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path makes an in-memory database, which lasts only as long as this provider.
			db = SQLiteDatabase.create(null);
			// The column names follow CallLog.Calls and the Phone data columns, so resolver keys
			// map straight onto them.
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, type INTEGER, name, numbertype INTEGER, date INTEGER, duration INTEGER)");
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id, display_name, data1, data2 INTEGER, data3, starred INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The table is named by the URI's last segment, calls or phones. A URI ending in a row
			// id would name no table.
			return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// db.insert returns the new row id, or -1 on failure, and that value is appended to
			// the URI either way.
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
		}

		@Override
		public String getType(Uri uri) {
			// No MIME type is reported for any URI.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes change nothing and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}
	}
}
