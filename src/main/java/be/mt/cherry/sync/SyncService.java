/*
 * Runs background sync jobs on request: each start intent carries a job code, which is queued and
 * drained by one worker thread that stops the service once the queue is empty. Jobs check the app
 * version with osprey, refresh server, handover and destination lists, ping servers, send cached
 * summaries, retest the Wi-Fi access point and report the client version, mostly only once the app
 * is provisioned. App launch and boot schedule repeating daily and weekly alarms that broadcast
 * sync requests back with the matching code. Daily and weekly jobs store their finish time in
 * preferences, and that time places the next alarm.
 */
package be.mt.cherry.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.cherry.logging.ClientVersion;
import be.mt.cherry.provisioning.DestinationNumbersProvider;
import be.mt.cherry.provisioning.HandoverNumberProvider;
import be.mt.cherry.servers.AccessPointConfigurationManager;
import be.mt.cherry.servers.ServerManager;
import be.mt.cherry.servers.ServerManagerImpl;
import be.mt.cherry.servers.ServerPingChecker;
import be.mt.cherry.util.CherryUtils;
import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.model.AccessPointConfiguration;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SyncService extends Service {
	


	/**
	 * One week in milliseconds, 604,800,000, which still fits in int arithmetic before widening to
	 * long.
	 */
	public static final long WEEKLY_INTERVAL_MSEC = 1000 * 60 * 60 * 24 * 7;

	private static final String KEY_SYNC_LASTDAILY = "sync.lastdaily";
	private static final String KEY_SYNC_LASTWEEKLY = "sync.lastweekly";
	private static final String PREF_OSPREY_CHECK_TIMESTAMP = "PREF_OSPREY_CHECK_TIMESTAMP";

	/**
	 * Intent extra holding one of the codes below; a missing extra reads as SYNC_INTERVAL_NONE,
	 * which the worker ignores.
	 */
	public static final String SYNC_INTERVAL = "be.mt.cherry.syncinterval";
	public static final int SYNC_INTERVAL_NONE = 0;
	public static final int SYNC_INTERVAL_1_DAY = 1;
	public static final int SYNC_INTERVAL_1_WEEK = 2;
	public static final int SYNC_INTERVAL_APP_LAUNCH = 3;
	public static final int SYNC_INTERVAL_BOOT = 4;
	public static final int SYNC_INTERVAL_WIFI_CONNECTED = 5;

	/**
	 * Job codes from onStartCommand waiting for the worker; a concurrent queue because the main
	 * thread adds while the worker polls.
	 */
	private final ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<Integer>();
	private final Runnable bgRunnable = new Runnable() {
		public void run() {
			// Codes run in arrival order; NONE and unknown codes match no case and are dropped.
			while(!queue.isEmpty()) {
				int op = queue.poll();
				switch(op) {
				case SYNC_INTERVAL_1_DAY:
					performDailySync();
					break;
				case SYNC_INTERVAL_1_WEEK:
					performWeeklySync();
					break;
				case SYNC_INTERVAL_APP_LAUNCH:
					performSyncOnAppLaunch();
					break;
				case SYNC_INTERVAL_BOOT:
					performSyncOnBoot();
					break;
				case SYNC_INTERVAL_WIFI_CONNECTED:
					performSyncOnWifiConnected();
					break;					
				}
			}
			stopSelf();
		}
	};

	private Thread bgThread;
	private SharedPreferences prefs;

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * prefs is set only when the app is provisioned at creation; the jobs that write prefs check
	 * provisioning again first.
	 */
	public void onCreate() {
		if (CherryUtils.isApplicationProvisioned(getBaseContext())) {
			prefs = Global.getPrefs(this);
			super.onCreate();
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent, as after a system restart of the service, queues nothing and starts no
		// worker.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		int op = intent.getIntExtra(SYNC_INTERVAL, SYNC_INTERVAL_NONE);
		queue.add(op);
		
		// Synchronized so two starts cannot both create a worker; one thread per service instance
		// drains every queued code.
		synchronized (this) {
			if (bgThread == null) {
				bgThread = new Thread(bgRunnable);
				bgThread.start();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The osprey check runs even when not provisioned; the access point is retested only if due,
	 * server lists refresh only with a non-empty username, and alarms are rescheduled.
	 */
	private void performSyncOnAppLaunch() {

		DebugLog.i("performing sync on app launch");
		doOspreyCheck();

		if (CherryUtils.isApplicationProvisioned(getBaseContext())){			
			if (NetworkUtil.hasWifi(getBaseContext())) {
				AccessPointConfigurationManager apcManager = new AccessPointConfigurationManager(getBaseContext());
				AccessPointConfiguration config = apcManager.getCurrentAccessPointConfiguration();
				if (config.needsRetest()) {
					apcManager.testAndUpdateAccessPointConfiguration(config);
				}
			}
			if ((CherryUtils.getUsername(this) != null)&&(!CherryUtils.getUsername(this).isEmpty())) {
				ServerManager sm = new ServerManagerImpl(this);
				sm.updateServerList();
			}
			scheduleAlarms();
		}		
	}
	
	/**
	 * Runs at most once per 10 seconds: a missing timestamp counts as the first launch, a check
	 * under 10 seconds after the last returns early, and otherwise the timestamp is renewed before
	 * osprey is contacted.
	 */
	private void doOspreyCheck(){

		long lastCheck = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_OSPREY_CHECK_TIMESTAMP, -1);
        if (lastCheck == -1) {
            //very first launch
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong(PREF_OSPREY_CHECK_TIMESTAMP, System.currentTimeMillis()).commit();
        } else if (System.currentTimeMillis() - lastCheck < (10 * 1000)) {
            return; 
        }
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong(PREF_OSPREY_CHECK_TIMESTAMP, System.currentTimeMillis()).commit();
        // first we should check the correct version with osprey, so that we know whether or not user should be warned
        final AppInfo appInfo = BaseApplication.App.AppInfo;
        final OspreyProvider provider = new OspreyProvider(this, appInfo.prefixedVersion);
		try {
			provider.onProvisioning(null);
		} catch (ProvisioningException e) {
			// osprey has invalidated the configuration. let the user re-do the provisioning
			final Intent i = e.getIntent();
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			return;
		} catch (IOException e) {
			// A network failure is only printed, and the deprecated flag below is still cleared.
			e.printStackTrace();
		}
		
		// Reached after any check that ended without a ProvisioningException.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("PREF_VERSION_DEPRECATED", false).commit();		
	}
	
	/**
	 * The finish time is stored last, only after all refreshes, so the next scheduleAlarms places
	 * the daily alarm from it.
	 */
	private void performDailySync() {

		DebugLog.i("Performing daily sync");
				
		doOspreyCheck();
		
		if (CherryUtils.isApplicationProvisioned(getBaseContext())){
			if (getResources().getBoolean(R.bool.config_feature_handover)) {
				HandoverNumberProvider.fetchHandoverNumbersFromServer(getBaseContext());
			}
			
			ServerManager sm = new ServerManagerImpl(getBaseContext());
			sm.updateServerList();
			
			ServerPingChecker checker = new ServerPingChecker(this);
			checker.testServers();
	
			ClientVersion.reportAll(getApplicationContext());
	
	
			prefs.edit().putLong(KEY_SYNC_LASTDAILY, System.currentTimeMillis()).commit();
		}
	}

	/**
	 * The stored finish time feeds the weekly alarm placement in scheduleAlarms.
	 */
	private void performWeeklySync() {

		DebugLog.i("Performing weekly sync");
		
		if (CherryUtils.isApplicationProvisioned(getBaseContext())) {
			DestinationNumbersProvider provider = new DestinationNumbersProvider(getBaseContext());
			provider.fetchAllowedDestinations();

			prefs.edit().putLong(KEY_SYNC_LASTWEEKLY, System.currentTimeMillis()).commit();
		}
	}

	/**
	 * Alarms set with AlarmManager do not survive a reboot, so boot only reschedules them.
	 */
	private void performSyncOnBoot() {

		DebugLog.i("Performing sync on boot");
		
		if (CherryUtils.isApplicationProvisioned(getBaseContext())) {
			scheduleAlarms();
		}

	}

	/**
	 * Sends cached support and call summaries first, then refreshes and pings servers, and retests
	 * the access point only with Wi-Fi up and a retest due.
	 */
	private void performSyncOnWifiConnected() {
		
		if (CherryUtils.isApplicationProvisioned(getBaseContext())) {
			BaseApplication.App.SupportSummaryManager.sendCachedSummaries();
			BaseApplication.App.CallSummaryManager.sendCachedSummaries();

			ServerManager sm = new ServerManagerImpl(this);	
			sm.updateServerList();
	
			ServerPingChecker checker = new ServerPingChecker(this);
			checker.testServers();
	
			if (NetworkUtil.hasWifi(getBaseContext())) {			
				AccessPointConfigurationManager apcManager = new AccessPointConfigurationManager(getBaseContext());
	
				AccessPointConfiguration config = apcManager.getCurrentAccessPointConfiguration();
				if (config.needsRetest()) {
					apcManager.testAndUpdateAccessPointConfiguration(config);
				}
			}
		}
	}

	private void scheduleAlarms() {
		AlarmManager am = (AlarmManager) getBaseContext().getSystemService(getApplicationContext().ALARM_SERVICE);

		// schedule daily 
		Intent dailySyncIntent = new Intent();
		dailySyncIntent.setAction("be.mt.cherry.syncrequest");
		dailySyncIntent.putExtra(SYNC_INTERVAL, SYNC_INTERVAL_1_DAY);
		// Request code 0 keeps this PendingIntent apart from the weekly one with code 1, since
		// both use the same action.
		PendingIntent dailyPi = PendingIntent.getBroadcast(this, 0, dailySyncIntent, 0);

		long currentTime = System.currentTimeMillis();
		long nextOccurrence = currentTime;
		long lastit = getLastDailySync();
		// With no stored sync time getLastDailySync returns now, so the difference is 0 and the
		// alarm starts now.
		if ( (Math.abs(nextOccurrence - lastit)) < AlarmManager.INTERVAL_HOUR) {
			// last interval <  1 hour. note that intervals < this value will yield the same result as "now" in the setRepeating call.
			DebugLog.i("next daily sync iis in less than an hour, do it now");
		} else {
			// last sync was an hour or more ago
			nextOccurrence += AlarmManager.INTERVAL_HOUR - (nextOccurrence - lastit);			
		} 
		// Otherwise the start is now + 1 hour - (now - last); e.g. a sync 3 hours ago gives now -
		// 2 hours, a past time, so the alarm fires at once and then repeats daily.
		DebugLog.e("scheduling next occurrence for daily interval on " + nextOccurrence + " - that is in " + (((nextOccurrence - currentTime))/1000/60) + " minutes");
		am.setRepeating(AlarmManager.RTC, nextOccurrence, AlarmManager.INTERVAL_DAY, dailyPi);

		// schedule weekly
		Intent weeklySyncIntent = new Intent();
		weeklySyncIntent.setAction("be.mt.cherry.syncrequest");
		weeklySyncIntent.putExtra(SYNC_INTERVAL, SYNC_INTERVAL_1_WEEK);
		PendingIntent weeklyPi = PendingIntent.getBroadcast(this, 1, weeklySyncIntent, 0);
		
		nextOccurrence = currentTime;
		lastit = getLastWeeklySync();
		// Within a day of the last weekly sync, or with none stored, the start is 40 seconds in
		// the past so the alarm fires at once; otherwise it is last + 7 days, e.g. a sync 2 days
		// ago gives now + 5 days.
		if (Math.abs(nextOccurrence - lastit) < AlarmManager.INTERVAL_DAY) {
			// last interval <  1 day
			DebugLog.i("next weekly sync is in less than a day, do it now");
			nextOccurrence -= 40 * 1000; // move 40 seconds back so the alarm fires right away
		} else {
			nextOccurrence += AlarmManager.INTERVAL_DAY * 7 - (nextOccurrence - lastit);
		}
		DebugLog.e("scheduling next occurence for weekly interval on " + nextOccurrence + " -  that is in " + (((nextOccurrence - currentTime))/1000/60) + " minutes");

		// RTC alarms do not wake the device; the broadcast comes back as a weekly code on the next
		// start.
		am.setRepeating(AlarmManager.RTC, nextOccurrence, WEEKLY_INTERVAL_MSEC, weeklyPi);
	}

	/**
	 * Falls back to now when nothing is stored, which puts the first alarm at about the current
	 * time.
	 */
	private long getLastDailySync() {
		return prefs.getLong(KEY_SYNC_LASTDAILY, System.currentTimeMillis());
	}


	private long getLastWeeklySync() {
		return prefs.getLong(KEY_SYNC_LASTWEEKLY, System.currentTimeMillis());
	}


	

}
