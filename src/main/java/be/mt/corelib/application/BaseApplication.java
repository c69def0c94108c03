package be.mt.corelib.application;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import be.mt.cherry.R;
import be.mt.cherry.supportwizard.Task;
import be.mt.cherry.supportwizard.TaskProvider;
import be.mt.corelib.callnew.CallManager;
import be.mt.corelib.dao.DAO;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.manager.CallAuthorizationManager;
import be.mt.corelib.manager.CallSummaryManager;
import be.mt.corelib.manager.CreditManager;
import be.mt.corelib.manager.GlobalManager;
import be.mt.corelib.manager.ServicePreferenceManager;
import be.mt.corelib.manager.SpecialNumberManager;
import be.mt.corelib.manager.StatusManager;
import be.mt.corelib.manager.SupportWizzardSummaryManager;
import be.mt.corelib.messaging.MessageManager;
import be.mt.corelib.model.AccessPointConfiguration;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.Entry;
import be.mt.corelib.model.FaqItem;
import be.mt.corelib.model.KeyholeServer;
import be.mt.corelib.model.MonitoringData;
import be.mt.corelib.model.OrganizationUrls;
import be.mt.corelib.model.OspreyServer;
import be.mt.corelib.model.RatingReason;
import be.mt.corelib.model.SapperServer;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.model.SpecialNumber;
import be.mt.corelib.model.SupportWizardSummary;
import be.mt.corelib.notification.vqi.VqiNotification;
import be.mt.corelib.notification.vqi.VqiNotificationLoop;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.strategy.DialerNumberDefaultStategy;
import be.mt.corelib.strategy.DialerNumberStategy;
import be.mt.corelib.strategy.DialogDefaultStrategy;
import be.mt.corelib.strategy.DialogStrategy;
import be.mt.corelib.strategy.InCallVqiDefaultStrategy;
import be.mt.corelib.strategy.InCallVqiStrategy;
import be.mt.corelib.strategy.SipErrorDefaultStrategy;
import be.mt.corelib.strategy.SipErrorStrategy;
import be.mt.corelib.sync.SyncManager;
import be.mt.corelib.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Abstract so each app supplies initManagers(). onCreate calls it after AppInfo is set and before
 * mLastSipCodes is created.
 */
public abstract class BaseApplication extends Application {
	
	/**
	 * Null until the end of onCreate, so code run from initManagers() must not touch it. A new
	 * empty list replaces it on every process start.
	 */
	public static List<String> mLastSipCodes;

	/**
	 * This class holds references to the application's data (objects in memory)
	 * and offers convenient, static methods to consult those objects.
	 */
	public static class App {

		/**
		 * Plain static fields with no synchronization. This class assigns only AppInfo; every
		 * other field stays null unless initManagers() sets it.
		 */
		public static AppInfo AppInfo;
		public static CallManager CallManager;
		public static CallAuthorizationManager CallAuthorizationManager;
		public static ServicePreferenceManager ServicePreferenceManager;
		public static StatusManager StatusManager;
		public static SyncManager SyncManager;
		public static GlobalManager GlobalManager;
		public static DAO Data;
		public static MessageManager MessageManager;
		public static CreditManager CreditManager;
		public static ProvisioningManager ProvisioningManager;
		public static CallSummaryManager CallSummaryManager;
		public static SpecialNumberManager SpecialNumberManager;
		public static SupportWizzardSummaryManager SupportSummaryManager;
	}

	/**
	 * A null context or a manifest application class that isn't a BaseApplication subclass both
	 * fail here. Either way the failure is rethrown unchecked, with the manifest hint as its
	 * message.
	 */
	public static final BaseApplication getInstance(Context context) {
		try {
			return (BaseApplication) context.getApplicationContext();
		} catch (Exception e) {
			throw new RuntimeException("A custom class of type " + BaseApplication.class.getSimpleName() + " must be sepecified in AndroidManifest.xml");
		}
	}

	protected abstract void initManagers();

	/**
	 * Returns null until initManagers() has assigned the provisioning manager.
	 */
	public static ProvisioningManager getProvisioningManager() {
		return App.ProvisioningManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs first in startup. It does nothing when no crash-reporting app id is configured.
		checkForCrashes();

		DebugLog.initialize(getApplicationContext());
		// Reset call counting
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(MonitoringData.PREF_CALL_COUNT_ALL, 0).commit();
		// Both counters are zeroed on every process start, so they only cover the current process.
		// commit() writes synchronously, so managers created below already read 0.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(MonitoringData.PREF_CALL_COUNT_CONNECTED, 0).commit();

		// Assigned before initManagers() so subclass manager setup can use it.
		App.AppInfo = new AppInfo(this);
		initManagers();

		mLastSipCodes = new ArrayList<String>();
	}
	
	private void checkForCrashes() {
		    
        String appID = getString(R.string.config_hockeyapp_appid);
        // An id of "0" or an empty id turns crash reporting off.
        if (appID.equals("0") || TextUtils.isEmpty(appID)) {
        	return;
        }

        CrashManager.register(this, appID, new CrashManagerListener() {

            @Override
            public Boolean onCrashesFound() {
                // Returning true lets the crash manager send found reports without asking the
                // user.
                return true;
            }
        });
    }
	

	/**
	 * Get the database helper class
	 * 
	 * @return the class of the helper class
	 */
	public Class<? extends DatabaseAccess.DatabaseHelper> getDatabaseHelperClass() {
		// Override to supply an app-specific helper class.
		return DatabaseAccess.DatabaseHelper.class;
	}

	/**
	 * Get the classes to be placed in database the database
	 * 
	 * @return the classes to be placed in database
	 */
	public Class<?>[] getDatabaseClasses() {
		// A new array on each call, so a caller may change it freely. An override that replaces it
		// drops these tables unless it lists them again.
		Class<?>[] classes = { RatingReason.class, FaqItem.class, Entry.class, SipServer.class, SonarServer.class, SapperServer.class, AccessPointConfiguration.class, OspreyServer.class, KeyholeServer.class, OrganizationUrls.class,
				SpecialNumber.class, CallSummary.class, SupportWizardSummary.class };
		return classes;
	}
	
	/**
	 * Get the {@link DialerNumberStategy} used to test for special numbers (like master number)
	 * 
	 * @return an implementattion of the DialerNumberStategy interface
	 */
	public DialerNumberStategy getDialerNumberStategy() {
		// This and the other strategy getters return a new default instance on every call;
		// override to change the behaviour.
		return new DialerNumberDefaultStategy();
	}
	
	/**
	 * Get the {@link SipErrorStrategy} use to parse sip error code
	 * 
	 * @return an implementattion of the SipErrorStrategy interface
	 */
	public SipErrorStrategy getSipErrorStrategy() {
		return new SipErrorDefaultStrategy();
	}

	/**
	 * Get the {@link DialogStrategy} used to specified dialog at some point in the platform
	 * 
	 * @return an implementattion of the DialogStrategy interface
	 */
	public DialogStrategy getDialogStrategy() {
		return new DialogDefaultStrategy();
	}
	
	/**
	 * Get the {@link TaskProvider} used to define the steps in create ticket wizard
	 * 
	 * @return an implementation of the {@link TaskProvider} interface
	 */
	public TaskProvider getTask() {
		return new Task();
	}

	/**
	 * Get the {@link VqiNotification} used to notify VQI for VQI MOS Widget
	 * 
	 * @return an implementation of the {@link VqiNotification} interface
	 */
	public VqiNotification getVqiNotification() {
		// Built on the application context so the notifier does not keep an activity alive.
		return new VqiNotificationLoop(getApplicationContext());
	}
	
	/**
	 * Get the {@link InCallVqiStrategy} used to define whether to show the VQI display in call
	 * 
	 * @return an implementation of the {@link InCallVqiStrategy} interface
	 */
	public InCallVqiStrategy getInCallVqiStrategy() {
		return new InCallVqiDefaultStrategy();
	}
}
