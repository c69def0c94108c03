/*
 * Hosts the app's main tabbed screen. onCreate runs startup checks (in-call redirect, SIM
 * validity, number-verification and firewall-evasion intents) and builds a list of fragments
 * picked by resource feature flags. It shows them in a ViewPager whose pages are kept in step with
 * ActionBar tabs by two listeners. onResume can replace this screen through provisioning,
 * deprecation and in-call checks; it also registers for sticky EventBus connection events, binds
 * ConnectionService and starts a Wi-Fi check that sets packetLossPercentage and the VQI view, and
 * onPause undoes the binding and registration.
 */
package be.mt.cherry.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import be.mt.cherry.CherryNotificationManager;
import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.cherry.activities.preferences.PreferencesActivity;
import be.mt.cherry.fragments.IncomingRequestsFragment;
import be.mt.cherry.fragments.OutgoingRequestsFragment;
import be.mt.cherry.logging.ClientVersion;
import be.mt.cherry.servers.Urls;
import be.mt.cherry.settings.Settings;
import be.mt.cherry.sync.SyncService;
import be.mt.cherry.util.CherryUtils;
import be.mt.cherry.util.CreditUtils;
import be.mt.cherry.widgets.ActionBarCreditCustomView;
import be.mt.corelib.activity.InCallActivity;
import be.mt.corelib.activity.NetworkCheckTask;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.fragment.CherryContactsFragment;
import be.mt.corelib.fragment.CherryDialogFragment;
import be.mt.corelib.fragment.ContactsFragment;
import be.mt.corelib.fragment.DialerFragment;
import be.mt.corelib.fragment.FavouritesFragment;
import be.mt.corelib.fragment.RecentCallsFragment;
import be.mt.corelib.helper.ConfigHelper;
import be.mt.corelib.helper.VersionHelper;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.service.ConnectionService;
import be.mt.corelib.util.DebugLog;
import be.mt.corelib.util.DialogFragmentUtil;
import be.mt.corelib.view.VqiView;
import be.mt.corelib.xmpp.XMPPPresenceService;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class MainActivity extends SherlockBaseActivity {
  /**
   * Preference key read in onResume; when true, the activity broadcasts a sync request and
   * finishes itself one second later.
   */
  public static final String PREF_VERSION_DEPRECATED = "PREF_VERSION_DEPRECATED";
  private String appID;
  /**
   * onSaveInstanceState stores true under this key, so an activity recreated from saved state
   * passes false as performInitialChecks' checkVersion argument.
   */
  private static final String EXTRA_CHECKED_VERSION = "EXTRA_CHECKED_VERSION";
  /**
   * Boolean extra checked in onNewIntent; when set, provisioning is reset and the login intent
   * returned by the reset replaces this activity.
   */
  public static final String EXTRA_LOGOUT = "extra_logout";
  private static final String FRAGMENT_INVALID_SIM_DIALOG = "fragmentInvalidSIMDialog";
  private static final String FRAGMENT_NUMBER_VERIFICATION_DIALOG =
      "fragmentNumberVerificationDialog";
  /**
   * Stays true unless the activity is recreated from a saved bundle; it is sent to
   * ConnectionService as the "firstActivityCall" extra when binding.
   */
  private boolean firstActivityCall = true;
  /**
   * Created lazily by showInvalidSIMPopup and reused on later calls.
   */
  private CherryDialogFragment invalidSIMDialog;

  private ActionBarCreditCustomView mCreditView;
  /**
   * Time in epoch millis of the last status check started by refreshStatus; starting at 0 lets the
   * first check pass the timeout test.
   */
  private long mLastCalled = 0;

  /**
   * Holds whatever receivedNetworkState last set: 100 without an active network, 0 with one.
   */
  public int getPacketLossPercentage() {
    return packetLossPercentage;
  }

  private static final String FRAGMENT_ENABLEFIREWALL_EVASION_DIALOG =
      "fragmentEnablefirewallEvasionDialog";
  private CherryDialogFragment enablefirewallEvasionDialog;

  protected int packetLossPercentage;

  /**
   * Both fields are kept so the listener's own onResult can build a follow-up task that reports
   * back to the same listener.
   */
  private NetworkCheckTask networkCheckTask;
  private NetworkCheckTask.NetworkCheckListener networkCheckListener;

  protected ViewPager mViewPager;
  private Intent mProvisioningIntent;
  /**
   * Written by the global layout listener in onCreate and read by onTabSelected to decide whether
   * to toggle the soft keyboard.
   */
  private boolean keyboardShown = false;

  /**
   * Set from bindService's return value and updated by mConnection's callbacks; onPause unbinds
   * only while it is true.
   */
  private boolean isServiceBound = false;

  private EventBus mEventBus = EventBus.getDefault();

  /**
   * Pages in tab order: addTab appends to this list and to the ActionBar together, so index i is
   * both pager page i and tab i.
   */
  private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
  private MainFragmentPagerAdapter mPagerAdapter;
  protected DialerFragment mDialerFragment;

  private VqiView mVqiView;

  public final static String ACTIVITY_FIRSTRUN = "be.mt.cherry.ACTIVITY_FIRSTRUN";
  public static final String EXTRA_TAB_SELECTED = "extra_tab_selected";

  /**
   * Starts MainActivity with ACTIVITY_FIRSTRUN set, which makes performInitialChecks store the
   * subscriber ID when the app is provisioned.
   */
  public static void startActivity(Activity context, boolean firstRun) {
    Intent i = new Intent(context, MainActivity.class);
    i.putExtra(ACTIVITY_FIRSTRUN, true);
    context.startActivity(i);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    /*
     * Make check for savedInstanceState is null
     */
    boolean checkedVersion = false;

    // A non-null bundle means the activity is being recreated, so the first-call flag is cleared
    // and the saved version flag is read back.
    if (savedInstanceState != null) {
      checkedVersion = savedInstanceState.getBoolean(EXTRA_CHECKED_VERSION, false);
      firstActivityCall = false;
    }

    // Runs before setContentView, so any redirect or dialog it starts is issued before the tabs
    // are built.
    performInitialChecks(!checkedVersion);

    setContentView(R.layout.main);

    // Compares the root view height with the visible window frame on every layout pass to infer
    // whether the soft keyboard is open.
    final View activityRootView = findViewById(R.id.viewpager);
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @SuppressWarnings("deprecation")
          @Override
          public void onGlobalLayout() {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);
            // Example: root height 1920 and visible frame 0 to 1200 give a difference of 720,
            // above 100, so keyboardShown becomes true; a full-height frame gives about 0.
            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
            keyboardShown = heightDiff > 100;
          }
        });

    ActionBar bar = getSupportActionBar();
    bar.setHomeButtonEnabled(false);

    // The credit view appears only when this flag is set, and CreditTask then fetches credit
    // expiration off the main thread.
    if (getResources().getBoolean(R.bool.config_feature_credit_left_in_actionbar)) {
      mCreditView = new ActionBarCreditCustomView(this);

      bar.setDisplayShowCustomEnabled(true);
      bar.setCustomView(mCreditView);

      new CreditTask().execute();
    }

    ClientVersion.reportAll(getApplicationContext());
    updateSpecialNumbers();

    mVqiView = (VqiView) findViewById(R.id.vqi_container);

    // The view is hidden when pre-call VQI is off; setVQIIcon checks the same config, so a hidden
    // view is not updated later.
    if ((mVqiView != null) && (!ConfigHelper.hasPreCallVQI(getApplicationContext()))) {
      mVqiView.setVisibility(View.GONE);
    }

    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    mViewPager = (ViewPager) findViewById(R.id.viewpager);

    // The dialer is added first, so it is page 0, the page onNewIntent returns to.
    mDialerFragment =
        (DialerFragment) DialerFragment.instantiate(this, DialerFragment.class.getName(), getIntent()
            .getExtras());
    addTab(mDialerFragment, R.drawable.ic_tab_dialer_white);

    // Later tab positions shift with these flags; position 1 is the recent calls tab only when
    // this flag is on.
    if (getResources().getBoolean(R.bool.config_feature_recent_calls_tab)) {
      addTab(Fragment.instantiate(this, RecentCallsFragment.class.getName(), getIntent()
          .getExtras()), R.drawable.ic_tab_recents_white);
    }

    if (getResources().getBoolean(R.bool.config_feature_favourite_tab)) {
      // Tabs added with a class carry it as their tag; tabs from the two-argument addTab get a
      // null tag.
      addTab(Fragment.instantiate(this, FavouritesFragment.class.getName(), getIntent().getExtras()),
          R.drawable.ic_tab_favourites_white, FavouritesFragment.class);
    }

    addTab(Fragment.instantiate(this, ContactsFragment.class.getName(), getIntent().getExtras()),
        R.drawable.ic_tab_contacts_white, ContactsFragment.class);

    if (getResources().getBoolean(R.bool.config_feature_presencing)
        || getResources().getBoolean(R.bool.config_feature_incoming_voip)) {
      addTab(
          Fragment.instantiate(this, CherryContactsFragment.class.getName(), getIntent()
              .getExtras()), R.drawable.ic_platform, CherryContactsFragment.class);
    }

    if (getResources().getBoolean(R.bool.config_feature_presencing)) {
      addTab(Fragment.instantiate(this, IncomingRequestsFragment.class.getName(), getIntent()
          .getExtras()), R.drawable.incoming);
      addTab(Fragment.instantiate(this, OutgoingRequestsFragment.class.getName(), getIntent()
          .getExtras()), R.drawable.outgoing);
    }

    // Created after every addTab call; the adapter reads mFragments directly for count and items.
    mPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager());

    mViewPager.setAdapter(mPagerAdapter);
    // The page listener selects the matching tab and the tab listener moves the pager; the
    // current-item check in onTabSelected stops them from calling each other endlessly.
    mViewPager.setOnPageChangeListener(mPageChangeListener);

    // Empty hook here; a subclass can override it to add its own setup once the tabs exist.
    startFlavourInit();
    // The VQI view starts in the connected state until a network check or connection event reports
    // otherwise.
    setVQIIcon(true);

    // The extra is a page index and falls back to 0, the dialer, when it has no int value.
    if (getIntent().hasExtra(EXTRA_TAB_SELECTED)) {
      mViewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_TAB_SELECTED, 0));
    }

    appID = getString(R.string.config_hockeyapp_appid);

    // Crash reporting is registered only when the configured id is neither "0" nor empty.
    if (!appID.equals("0") && !TextUtils.isEmpty(appID)) {
      CrashManager.register(this, appID, new CrashManagerListener() {
        @Override
        public Boolean onCrashesFound() {
          return true;
        }
      });
    }

    Bundle extras = getIntent().getExtras();

    // A call-summary intent nested in the extras is forwarded to startSummaryActivity.
    if ((extras != null) && (extras.containsKey("Call.EXTRA_SUMMARY_INTENT"))) {
      Intent summaryIntent = extras.getParcelable("Call.EXTRA_SUMMARY_INTENT");
      startSummaryActivity(summaryIntent);
    }
  }

  /**
   * Forwards the nested intent only when it resolves to an activity in this app's own package,
   * pins that component, and clears the URI read and write grant flags before starting it.
   */
  private void startSummaryActivity(Intent summaryIntent) {
    if (summaryIntent == null) {
      return;
    }

    ComponentName target = summaryIntent.resolveActivity(getPackageManager());

    // Example: an intent that resolves to no activity, or to one in another package, makes this
    // return without starting anything.
    if ((target == null) || !getPackageName().equals(target.getPackageName())) {
      return;
    }

    summaryIntent.setComponent(target);
    summaryIntent.setFlags(summaryIntent.getFlags()
        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    startActivity(summaryIntent);
  }

  protected void startFlavourInit() {}

  /**
   * Refreshes special numbers for the current flavour on a plain background thread; an IOException
   * is only logged and not retried.
   */
  private void updateSpecialNumbers() {
    final String flavour = VersionHelper.getAppFlavour(getApplicationContext());
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          BaseApplication.App.SpecialNumberManager.updateSpecialNumbers(flavour);
        } catch (IOException e) {
          DebugLog.e("failed updating special numbers", e);
        }
      }
    });

    thread.start();
  }

  @Override
  protected void onResume() {
    super.onResume();

    try {
      // quickCheck signals a needed provisioning step by throwing with the intent to start;
      // finish() does not end onResume, so the remaining steps still run on this pass.
      BaseApplication.App.ProvisioningManager.quickCheck();
    } catch (ProvisioningException e) {
      mProvisioningIntent = e.getIntent();
      startActivity(mProvisioningIntent);
      finish();
    }

    // With registerSticky, the most recent sticky connection state posted to the bus is delivered
    // at once, so the VQI view catches up with the current state.
    mEventBus.registerSticky(this);
    doBindConnectionService();
    XMPPPresenceService.sendResetIncomingPresenceEnableBroadcast(this);
    supportInvalidateOptionsMenu();

    if (mCreditView != null) {
      mCreditView.update();
    }

    refreshStatus();

    // Crash stack traces stored on the device are uploaded on resume whenever any exist.
    if (CrashManager.hasStackTraces(getApplicationContext()) > 0) {
      CrashManager.submitStackTraces(getApplicationContext(), null);
    }

    checkNetworkConnectionWithAPI();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    boolean deprecated = prefs.getBoolean(PREF_VERSION_DEPRECATED, false);

    // A deprecated version sends a sync request broadcast with the app-launch interval and then
    // finishes after a 1000 ms delay.
    if (deprecated) {
      Intent i = new Intent();
      i.setAction("be.mt.cherry.syncrequest");
      i.putExtra("be.mt.cherry.syncinterval", SyncService.SYNC_INTERVAL_APP_LAUNCH);
      sendBroadcast(i);

      new Handler().postDelayed(new Runnable() {
        public void run() {
          finish();
        }
      }, 1000);
    }

    try {
      // checkIncall throws CallException when another screen should be shown; the intent it
      // carries replaces this activity.
      BaseApplication.App.CallManager.checkIncall();
    } catch (CallException e) {
      startActivity(e.getIntent());
      finish();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Unbinding only while bound keeps unbindService from being called for a connection that was
    // never bound.
    if (isServiceBound && (mConnection != null)) {
      doUnbindConnectionService();
    }

    // Pairs with registerSticky in onResume, so connection events reach this activity only while
    // it is resumed.
    mEventBus.unregister(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A new intent returns the pager to page 0, the dialer, without a scroll animation.
    mViewPager.setCurrentItem(0, false);
    checkIfResultOfNumberVerification(intent);
    checkIfResultOfEnableFirewallEvasionNotification(intent);

    if (intent.getBooleanExtra(EXTRA_LOGOUT, false)) {
      ProvisioningManager manager = BaseApplication.getProvisioningManager();
      // reset returns the login intent; the "subscriber_user_disabled" extra is copied onto it
      // when the incoming intent has it set.
      Intent loginIntent = manager.reset();

      if (intent.getBooleanExtra("subscriber_user_disabled", false)) {
        loginIntent.putExtra("subscriber_user_disabled", true);
      }

      startActivity(loginIntent);
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is cleared before inflating, so a rebuild after supportInvalidateOptionsMenu in
    // onResume does not duplicate items.
    menu.clear();
    getSupportMenuInflater().inflate(R.menu.main_menu, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    if (item.getItemId() == R.id.main_menu_settings) {
      startActivity(new Intent(this, PreferencesActivity.class).setFlags(
          Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
              | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
      handled = true;
    } else if (item.getItemId() == R.id.main_menu_vqi) {
      // The VQI item is consumed without any action.
      handled = true;
    } else if (item.getItemId() == R.id.main_menu_share) {
      // The referrer is the username without its first six characters, appended to the first
      // invite URL; a username shorter than six characters makes substring throw.
      String referrer =
          CherryUtils.getUsername(MainActivity.this).substring(6);
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(
          Intent.EXTRA_TEXT,
          getString(R.string.invite_sms_text,
              VersionHelper.getAppFlavour(getApplicationContext()),
              Urls.getUrlsInviteFriend().get(0) + referrer));
      startActivity(share);
      handled = true;
    } else if (item.getItemId() == R.id.main_menu_wizard) {
      startActivity(new Intent(this, SupportWizardActivity.class));
      handled = true;
    } else if (item.getItemId() == R.id.main_menu_info) {
      startActivity(new Intent(this, AboutActivity.class).setFlags(
          Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
              | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
      handled = true;
    }

    // Returning false for any other item leaves it to default handling.
    return handled;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean(EXTRA_CHECKED_VERSION, true);
  }

  private void performInitialChecks(boolean checkVersion) {
    // When the call service is running, the in-call screen is started, but the remaining checks
    // still run.
    if (CherryUtils.isCallServiceRunning()) {
      Intent i = new Intent(this, InCallActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    } else {
      XMPPPresenceService.setAvailability(getApplicationContext(), 5);
    }

    checkIfResultOfNumberVerification(getIntent());
    checkIfResultOfEnableFirewallEvasionNotification(getIntent());

    // Only a provisioned app stores first-run data and checks the SIM; presence starts only when
    // the SIM is valid and presencing is enabled.
    if (CherryUtils.isApplicationProvisioned(this)) {
      if ((getIntent() != null) && (getIntent().getBooleanExtra(ACTIVITY_FIRSTRUN, false))) {
        onActivityFirstRun();
      }

      if (!CherryUtils.isSimCardValid(this)) {
        showInvalidSIMPopup();
      } else if (getResources().getBoolean(R.bool.config_feature_presencing)) {
        XMPPPresenceService.startService(getApplicationContext());
      }
    }

    CherryUtils.updateLanguageConfiguration(getApplicationContext());
  }

  private void onActivityFirstRun() {
    TelephonyManager tm =
        (TelephonyManager) MainActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
    // Saves the subscriber ID under "user.IMSI"; commit writes it synchronously.
    Global.getPrefs(this).edit().putString("user.IMSI", tm.getSubscriberId()).commit();
  }

  private String getDefaultScheme() {
    return getString(R.string.url_scheme);
  }

  /**
   * The dialog is built once and reused; its yes button enables TURN, shows a toast and dismisses
   * it, and its no button has no listener. Each call also hides all app notifications.
   */
  private void showEnablefirewallEvasionPopup() {
    if (enablefirewallEvasionDialog == null) {
      enablefirewallEvasionDialog =
          DialogFragmentUtil.createCherryDialog(
              getString(R.string.dialog_title_enable_firewall_evasion),
              getString(R.string.notification_firewalldetection_message));
      enablefirewallEvasionDialog.setPositiveButton(getString(android.R.string.yes),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              enableTurn();
              showFirewallEvasionEnabledToast();

              if (enablefirewallEvasionDialog != null) {
                enablefirewallEvasionDialog.dismissAllowingStateLoss();
              }
            }
          });
      enablefirewallEvasionDialog.setNegativeButton(getString(android.R.string.no), null);
    }
    enablefirewallEvasionDialog.show(getSupportFragmentManager(),
        FRAGMENT_ENABLEFIREWALL_EVASION_DIALOG);
    CherryNotificationManager.hideAllNotifications(this);
  }

  protected void showFirewallEvasionEnabledToast() {
    Toast.makeText(this, getString(R.string.toast_firewallevasion_enabled), Toast.LENGTH_LONG)
        .show();
  }

  protected void enableTurn() {
    Settings.get(this).setTurnEnabled(true);
  }

  protected void disableTurn() {
    Settings.get(this).setTurnDisabled(false);
  }

  /**
   * Reached both from performInitialChecks and from onNewIntent, so the popup appears for the
   * launch intent and for later intents with this action.
   */
  private void checkIfResultOfEnableFirewallEvasionNotification(Intent intent) {
    if ((intent != null) && (intent.getAction() != null)
        && (intent.getAction().equals("be.mt.cherry.action.ENABLE_FIREWALL_EVASION"))) {
      showEnablefirewallEvasionPopup();
    }
  }

  /**
   * Built once; its OK button dismisses the dialog and finishes the activity, so an invalid SIM
   * closes the main screen.
   */
  private void showInvalidSIMPopup() {
    if (invalidSIMDialog == null) {
      invalidSIMDialog =
          DialogFragmentUtil.createCherryDialog(getString(R.string.invalid_sim_title),
              getString(R.string.invalid_sim_message));
      invalidSIMDialog.setPositiveButton(getString(android.R.string.ok),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              if (invalidSIMDialog != null) {
                invalidSIMDialog.dismissAllowingStateLoss();
              }

              finish();
            }
          });
    }

    invalidSIMDialog.show(getSupportFragmentManager(), FRAGMENT_INVALID_SIM_DIALOG);
  }

  /**
   * Matches an ACTION_VIEW intent whose data uses the scheme from R.string.url_scheme, which is
   * taken as a completed number verification.
   */
  private void checkIfResultOfNumberVerification(Intent intent) {
    if (intent != null) {
      String DEFAULT_SCHEME = getDefaultScheme();

      if ((intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_VIEW))
          && (intent.getData() != null) && (intent.getData().getScheme().equals(DEFAULT_SCHEME))) {
        showNumberVerificationDialog();
      }
    }
  }

  /**
   * A new dialog is created on every call, using the same success string for title and message.
   */
  private void showNumberVerificationDialog() {
    CherryDialogFragment dialog =
        DialogFragmentUtil.createCherryOkDialog(getApplicationContext(),
            getString(R.string.number_verification_success),
            getString(R.string.number_verification_success));
    dialog.show(getSupportFragmentManager(), FRAGMENT_NUMBER_VERIFICATION_DIALOG);
  }

  /**
   * Fetches credit expiration on a background thread; no result is passed back to this activity.
   */
  class CreditTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      CreditUtils.getCreditExpirationFromServer(MainActivity.this);
      return null;
    }
  }

  protected void addTab(Fragment fragment, int iconResId) {
    addTab(fragment, iconResId, null);
  }

  /**
   * Builds an icon-only tab; its position matches the fragment's index in mFragments because both
   * are appended in the same call.
   */
  protected void addTab(Fragment fragment, int iconResId, Class tag) {
    mFragments.add(fragment);

    ActionBar.Tab tab = getSupportActionBar().newTab();
    tab.setText(null);
    tab.setIcon(iconResId);
    tab.setTag(tag);
    tab.setTabListener(mTabListener);

    getSupportActionBar().addTab(tab);
  }

  private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
      // Keeps the selected tab in step when the user swipes between pages.
      getSupportActionBar().setSelectedNavigationItem(position);
    }

  };

  private ActionBar.TabListener mTabListener = new ActionBar.TabListener() {

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
      // The tab position indexes mFragments directly; instanceof also matches subclasses of
      // ContactsFragment, whose filter is reset with an empty string.
      Fragment fragment = mFragments.get(tab.getPosition());

      /*
       * When we leave a tab always reset the filter.
       */
      if (fragment != null) {
        if (fragment instanceof ContactsFragment) {
          ((ContactsFragment) fragment).filter("");
        }
      }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
      // Selecting position 1 hides every app notification.
      if (tab.getPosition() == 1) {
        CherryNotificationManager.hideAllNotifications(getBaseContext());
      }


      if (mViewPager.getCurrentItem() != tab.getPosition()) {
        mViewPager.setCurrentItem(tab.getPosition());
      }

      InputMethodManager imm =
          (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);

      // If the keyboard was detected as open it is toggled, and two hide calls follow, with flags
      // 0 and HIDE_NOT_ALWAYS.
      if (keyboardShown) {
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
      }

      imm.hideSoftInputFromWindow(
          findViewById(android.R.id.content).getWindowToken(),
          0);
      imm.hideSoftInputFromWindow(
          findViewById(android.R.id.content).getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
  };

  /**
   * FragmentPagerAdapter calls getItem only for pages not yet held by the fragment manager; here
   * it hands back the instances made in onCreate.
   */
  private class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    public MainFragmentPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int index) {
      return mFragments.get(index);
    }

    @Override
    public int getCount() {
      return mFragments.size();
    }
  }

  /**
   * Does nothing unless pre-call VQI is enabled and the view exists; it passes the current packet
   * loss and network flag to the view.
   */
  protected void setVQIIcon(boolean hasActiveNetwork) {
    if ((ConfigHelper.hasPreCallVQI(getApplicationContext())) && (mVqiView != null)) {
      mVqiView.manage(packetLossPercentage, hasActiveNetwork);
    }
  }

  /**
   * Maps the network flag to the packet loss figure the VQI view shows, then redraws it.
   */
  protected void receivedNetworkState(boolean hasActiveNetwork) {
    if (!hasActiveNetwork) {
      packetLossPercentage = 100;
    } else {
      packetLossPercentage = 0;
    }

    setVQIIcon(hasActiveNetwork);
  }

  /**
   * Starts a Wi-Fi-only check; each false result makes the listener launch another task with the
   * same listener, so checks repeat back to back until one reports a connection.
   */
  private void checkNetworkConnectionWithAPI() {
    networkCheckListener = new NetworkCheckTask.NetworkCheckListener() {

      @Override
      public void onResult(boolean hasNetworkConnection) {
        receivedNetworkState(hasNetworkConnection);

        if (!hasNetworkConnection) {
          networkCheckTask =
              new NetworkCheckTask(MainActivity.this.getApplicationContext(), networkCheckListener);
          networkCheckTask.setCheckOnlyWifi(true);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            networkCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
          } else {
            try {
              networkCheckTask.execute();
            } catch (Exception e) {
              DebugLog.e(DebugLog.CATEGORY_MAINACTIVITY,
                  "networkCheckTask.execute()::Too many threads in the threadpool");
            }
          }
        }
      }
    };

    networkCheckTask = new NetworkCheckTask(getApplicationContext(), networkCheckListener);
    networkCheckTask.setCheckOnlyWifi(true);

    // From Honeycomb on, the thread pool executor lets the check run beside other AsyncTasks; on
    // older versions an exception from execute is only logged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      networkCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      try {
        networkCheckTask.execute();
      } catch (Exception e) {
        DebugLog.e(DebugLog.CATEGORY_MAINACTIVITY,
            "networkCheckTask.execute()::Too many threads in the threadpool");
      }
    }
  }

  protected ViewPager getViewPager() {
    return mViewPager;
  }

  /**
   * Throttles status checks: with a 60000 ms timeout, resumes at t and t+30000 run one check, and
   * a resume at t+70000 runs another.
   */
  private void refreshStatus() {
    if (getResources().getBoolean(R.bool.config_status_check_opening_or_resuming_app)) {
      long nowTime = new Date().getTime();

      if (nowTime - mLastCalled > getResources().getInteger(
          R.integer.config_status_check_timeout_in_millis)) {
        mLastCalled = nowTime;

        BaseApplication.getProvisioningManager().checkStatus(this);
      }
    }
  }

  /**
   * Connected events mark the network as up and start a fresh API check; disconnected events set
   * 100% loss without any check.
   */
  public void onEventMainThread(ConnectionService.EConnectionState event) {
    DebugLog.i(DebugLog.CATEGORY_DEFAULT, "onEventMainThread: " + event);

    switch (event) {
      case eWifiConnected:
      case eNetworkConnected:
        receivedNetworkState(true);
        checkNetworkConnectionWithAPI();
        break;
      case eWifiDisconnected:
      case eNetworkDisConnected:
        receivedNetworkState(false);
        break;
      default:
        break;
    }
  }

  private void doBindConnectionService() {
    DebugLog.e(DebugLog.CATEGORY_MAINACTIVITY, "doBindConnectionService");
    // bindService's return value says whether binding was requested; BIND_AUTO_CREATE creates the
    // service if it is not running.
    isServiceBound =
        bindService(new Intent(getApplicationContext(), ConnectionService.class).putExtra(
            "firstActivityCall", firstActivityCall), mConnection, Context.BIND_AUTO_CREATE);

  }

  private void doUnbindConnectionService() {
    DebugLog.e(DebugLog.CATEGORY_MAINACTIVITY, "unbindConnectionService");

    if (isServiceBound) {
      unbindService(mConnection);
    }
  }

  /**
   * The callbacks only track the bound flag; the binder passed in is not used here.
   */
  private ServiceConnection mConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      DebugLog.i(DebugLog.CATEGORY_MAINACTIVITY, "onServiceConnected()");
      isServiceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      DebugLog.i(DebugLog.CATEGORY_MAINACTIVITY, "onServiceDisconnected()");
      isServiceBound = false;
    }
  };
}
