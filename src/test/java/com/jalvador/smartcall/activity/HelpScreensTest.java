/*
 * Drives the help-related screens under Robolectric. Each test builds an activity through its
 * lifecycle, acts on its views, then checks the rows or texts shown or the intent the shadow
 * recorded as the next started activity. Every test first calls freshBackend and then signIn, so
 * screens that read the username or call Backend find an account. Some tests stop Backend so that
 * loading fails, then start it again on Backend.DEFAULT_PORT to check the retry path. The helpers
 * await, find, rows and shown do the polling and the view-tree walks, and the main looper is idled
 * after clicks that post work, such as showing a dialog fragment.
 */
package com.jalvador.smartcall.activity;

import static com.jalvador.smartcall.TestAccounts.await;
import static com.jalvador.smartcall.Views.find;
import static com.jalvador.smartcall.Views.rows;
import static com.jalvador.smartcall.Views.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import be.mt.cherry.activities.AboutActivity;
import be.mt.cherry.activities.MainActivity;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.cherry.util.CherryUtils;
import be.mt.corelib.activity.DialogActivity;
import be.mt.corelib.activity.FaqActivity;
import be.mt.corelib.activity.TourActivity;
import be.mt.corelib.activity.WebViewActivity;
import be.mt.corelib.fragment.CherryDialogFragment;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.TestAccounts;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jraf.android.backport.switchwidget.Switch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.backend.Backend;

/** Help, About, FAQ, tour, web page and dialog screens, and the pre-call screen's "ask me" switch. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

	/**
	 * The application from Robolectric's runtime environment, used as the context for intents,
	 * preferences and string lookups.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Order matters: signIn runs after freshBackend, so the account it sets up belongs to the
	 * backend state the test starts from.
	 */
	@Before
	public void setUp() throws Exception {
		TestAccounts.freshBackend();
		TestAccounts.signIn(app);
	}

	@Test
	public void helpOpensTheFaqTheTourAndAbout() {
		// setup() runs create, start and resume, so the list is attached and filled before its
		// rows are read.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = (ListView) help.findViewById(R.id.list);
		assertEquals(Arrays.asList("FAQ", "Tour", "About"), rows(list));
		Class<?>[] opens = { FaqActivity.class, TourActivity.class, AboutActivity.class };
		for (int i = 0; i < opens.length; i++) {
			// Row i is clicked with id i, pairing positions 0, 1 and 2 with FAQ, Tour and About.
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent its own click started.
			list.performItemClick(null, i, i);
			assertEquals(opens[i].getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aboutShowsTheVersionAndTermsAndEachRowOpensWhatItSays() throws Exception {
		TestAccounts.signInAndVerify();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0 (1)", ((TextView) about.findViewById(R.id.version)).getText().toString());

		ListView list = (ListView) about.findViewById(R.id.info_list);
		assertEquals(Arrays.asList("Terms and conditions", "FAQ", "Support", "Version 1.0"), rows(list));
		String user = CherryUtils.getUsername(app);
		// The expected target for each row is a URL for Terms and Support, a class name for FAQ,
		// and null for the version row, which starts nothing. The terms URL carries the username
		// as it is, while the support URL passes it through Uri.encode.
		String[] opens = { Backend.baseUrl() + "/tcs?userid=" + user + "&flavour=smartcall", FaqActivity.class.getName(),
				Backend.baseUrl() + "/support?userid=" + Uri.encode(user), null };
		for (int i = 0; i < opens.length; i++) {
			list.performItemClick(null, i, i);
			Intent next = shadowOf(about).getNextStartedActivity();
			// Each intent is reduced to one string so that one array can hold every kind of
			// expectation: null when nothing started, the class name for an explicit intent,
			// otherwise the data URI.
			assertEquals(opens[i], next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
		}

		about.findViewById(R.id.license).performClick();
		// The license click shows the dialog fragment through a transaction posted to the main
		// looper, so the looper is idled before findFragmentByTag can find it.
		shadowOf(Looper.getMainLooper()).idle();
		CherryDialogFragment terms = (CherryDialogFragment) about.getSupportFragmentManager()
				.findFragmentByTag("SherlockBaseActivity.DIALOG_LICENSE");
		WebView page = find(terms.getDialog().getWindow().getDecorView(), WebView.class);
		// The terms are handed to the WebView as data with a base URL, so the shadow's last
		// loadDataWithBaseURL holds the exact HTML.
		assertEquals("<p>Use the service fairly.</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void faqShowsTheBackendsQuestionsAndStillShowsThemOffline() throws Exception {
		// The loop runs twice. The first run has Backend up, and Backend.stop at its end means the
		// second run must show the same rows without it.
		for (int run = 0; run < 2; run++) {
			FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
			ExpandableListView list = find(faq.getWindow().getDecorView(), ExpandableListView.class);
			// The adapter is set asynchronously, so the test polls until it exists.
			await(() -> list.getExpandableListAdapter() != null);
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			assertEquals(1, adapter.getGroupCount());
			assertEquals(Arrays.asList("Calls"), rows(list));
			list.expandGroup(0);
			// Once the group is expanded, rows lists the group followed by its children: one
			// question and its answer.
			assertEquals(Arrays.asList("Calls", "How do I call?", "Dial the number and press call."), rows(list));
			Backend.stop();
		}
	}

	@Test
	public void tourPagesGoRoundAndTheIndicatorFollows() {
		TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.viewpager);
		CirclePageIndicator indicator = (CirclePageIndicator) tour.findViewById(R.id.titleIndicator);
		String[] messages = tour.getResources().getStringArray(R.array.tour_messages);
		// A count of Integer.MAX_VALUE makes the pager effectively endless, so the indicator
		// position has to be the page number modulo the number of messages.
		assertEquals(Integer.MAX_VALUE, pager.getAdapter().getCount());
		// The loop goes one page past the message count so that it wraps. With 3 messages, page 3
		// gives indicator 0 and page 4 gives 1.
		for (int page = 1; page <= messages.length + 1; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			// The indicator's mCurrentPage field is read by reflection after the looper has been
			// idled, so any posted page change has already reached it.
			assertEquals(page % messages.length, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
		}
		// The pages either side of the current one are made, each with its message.
		for (String message : messages) {
			// The check is made after the paging loop, so it covers the pages the pager keeps
			// built around its final position.
			assertTrue(message, shown(pager).contains(message));
		}
	}

	@Test
	public void webPageShowsTheTermsAndOffersRetryWhileTheyCannotLoad() throws Exception {
		// Backend is stopped before the screen is built, so its first load fails and the retry
		// group appears.
		Backend.stop();
		Intent terms = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL,
				WebViewActivity.SPECIAL_URL_TERMS_AND_CONDITIONS);
		WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
		View retry = screen.findViewById(R.id.viewgroupRetry);
		await(() -> retry.getVisibility() == View.VISIBLE);

		// Backend is restarted on the default port before retry is pressed. The click hides the
		// retry group at once, and the page then loads asynchronously, hence the await.
		Backend.start(Backend.DEFAULT_PORT);
		screen.findViewById(R.id.buttonRetry).performClick();
		assertEquals(View.GONE, retry.getVisibility());
		WebView page = (WebView) screen.findViewById(R.id.webview);
		await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Use the service fairly."));
	}

	@Test
	public void webPageShowsThePageAsItsLinesReadAndResolvesItsLinksFromItsAddress() throws Exception {
		File file = File.createTempFile("page", ".html");
		file.deleteOnExit();
		// The text holds a percent sign, a relative image path and a '#', so the exact comparison
		// below fails if any character is altered between the file and the WebView.
		String html = "<p>Calls cost 100% less.</p>\n<img src=\"logo.png\">\n<script>// #1\nshow();</script>\n";
		Files.write(file.toPath(), html.getBytes("UTF-8"));
		String url = file.toURI().toString();
		WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, url)).setup().get();
		WebView page = (WebView) screen.findViewById(R.id.webview);
		await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		// The base URL is the file's own URI, so relative links such as logo.png resolve beside
		// the file.
		assertEquals(url, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(html, shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void dialogScreenShowsItsMessageAndOkOpensTheButtonsScreenElseTheDismissOne() {
		Intent dismiss = new Intent(app, HelpActivity.class);
		Intent positive = new Intent(app, AboutActivity.class);
		// Two OK dialogs share the same title and message. The first carries a positive intent and
		// the second passes null in its place.
		Intent[] shown = { DialogActivity.getOkButtonIntent(app, R.string.dialog_title_error, R.string.handover_failed, dismiss, positive),
				DialogActivity.getOkButtonIntent(app, R.string.dialog_title_error, R.string.handover_failed, dismiss, null) };
		for (int i = 0; i < shown.length; i++) {
			DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, shown[i]).setup().get();
			CherryDialogFragment dialog = (CherryDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG");
			assertEquals(Arrays.asList("Error", app.getString(R.string.handover_failed), "OK"), shown(dialog.getDialog().getWindow().getDecorView()));
			dialog.getPositiveButton().performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// With a positive intent, OK starts that intent. With null, OK falls back to the
			// dismiss intent. The screen finishes in both cases.
			assertEquals((i == 0 ? positive : dismiss).getComponent(), shadowOf(screen).getNextStartedActivity().getComponent());
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void twoButtonDialogScreenShowsBothButtonsAndTheNegativeOneOpensItsScreen() {
		Intent negative = new Intent(app, FaqActivity.class);
		Intent intent = DialogActivity.getTwoButtonIntent(app, R.string.dialog_title_error, R.string.handover_failed, R.string.yes,
				R.string.no, null, new Intent(app, AboutActivity.class), negative);
		DialogActivity screen = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		CherryDialogFragment dialog = (CherryDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG");
		View window = dialog.getDialog().getWindow().getDecorView();
		// The buttons appear in view order as No, then Yes.
		assertEquals(Arrays.asList("Error", app.getString(R.string.handover_failed), "No", "Yes"), shown(window));
		// find returns the first Button in the tree, which from the order above is No, the
		// negative button.
		find(window, Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(negative.getComponent(), shadowOf(screen).getNextStartedActivity().getComponent());
	}

	@Test
	public void homeOnEachScreenGoesBackToTheMainScreen() {
		Class<?>[] screens = { HelpActivity.class, AboutActivity.class, FaqActivity.class, TourActivity.class };
		for (Class<?> type : screens) {
			// asSubclass converts the Class<?> into the Class of Activity that buildActivity
			// requires. The result is cast to SherlockBaseActivity, so every listed screen must
			// extend it.
			SherlockBaseActivity screen = (SherlockBaseActivity) Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
			shadowOf(screen).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(screen).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
			// FLAG_ACTIVITY_CLEAR_TOP means an existing main screen is brought back rather than a
			// new one stacked on top of it.
			assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}

	@Test
	public void preCallAskMeSwitchDecidesWhetherThatCallTypeAsksAgain() {
		// Asking is on by default for a free call.
		Switch ask = (Switch) preCall(PreCallActivity.CALL_TYPE_FREE).findViewById(R.id.precall_switch);
		assertTrue(ask.isChecked());
		// One click turns the switch off and stores the choice per call type. Free calls then stop
		// asking, virgin calls still ask, and a freshly built free screen reads the switch back as
		// unchecked.
		ask.performClick();
		assertFalse(PreCallActivity.shouldPresentPrecallForCallType(app, PreCallActivity.CALL_TYPE_FREE));
		assertTrue(PreCallActivity.shouldPresentPrecallForCallType(app, PreCallActivity.CALL_TYPE_VIRGIN));
		assertFalse(((Switch) preCall(PreCallActivity.CALL_TYPE_FREE).findViewById(R.id.precall_switch)).isChecked());

		// Calls not included in the plan always ask: no switch.
		assertEquals(View.GONE, preCall(PreCallActivity.CALL_TYPE_NON_INCLUSIVE).findViewById(R.id.precall_switch).getVisibility());
		assertTrue(PreCallActivity.shouldPresentPrecallForCallType(app, PreCallActivity.CALL_TYPE_NON_INCLUSIVE));
	}

	/**
	 * Builds a new PreCallActivity for the given call type each time, so each instance reads the
	 * stored choice afresh.
	 */
	private PreCallActivity preCall(int type) {
		Intent intent = new Intent(app, PreCallActivity.class).putExtra(PreCallActivity.CALL_TYPE_EXTRA, type);
		return Robolectric.buildActivity(PreCallActivity.class, intent).setup().get();
	}
}
