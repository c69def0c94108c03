/*
 * Wires the app's shared services at startup by overriding the corelib application's hooks.
 * initManagers builds one remote API and one auth manager and hands both to nearly every provider
 * and manager it creates. It then publishes the results through static fields on App: Data,
 * CallManager, ProvisioningManager and several managers. Order matters in three places: the Osprey
 * provider is built before the API that takes it, and interceptors, SIP code listeners and
 * provisionables are each registered in a fixed sequence. The other overrides return a fresh
 * dialer strategy, SIP error strategy, database model list, support wizard task and VQI
 * notification on each call.
 */
package com.jalvador.smartcall.application;

import be.mt.cherry.supportwizard.Task;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallManager;
import be.mt.corelib.callnew.interceptor.CaptivePortalInterceptor;
import be.mt.corelib.callnew.interceptor.EasterEggInterceptor;
import be.mt.corelib.callnew.interceptor.EmergencyNumberInterceptor;
import be.mt.corelib.callnew.interceptor.PlatformNumberInterceptor;
import be.mt.corelib.callnew.interceptor.SpecialCharactersInterceptor;
import be.mt.corelib.callnew.interceptor.SpecialNumberInterceptor;
import be.mt.corelib.callnew.notification.BigPictureNotificationProvider;
import be.mt.corelib.callnew.sipcodelistener.CalleeHangupListener;
import be.mt.corelib.callnew.sipcodelistener.GenericErrorListener;
import be.mt.corelib.callnew.sipcodelistener.UserStatusListener;
import be.mt.corelib.callnew.summary.MonitoringHandler;
import be.mt.corelib.callnew.summary.RatingHandler;
import be.mt.corelib.dao.DataManager;
import be.mt.corelib.dao.provider.FaqProvider;
import be.mt.corelib.dao.provider.IdentityProvider;
import be.mt.corelib.dao.provider.OrganizationURLProvider;
import be.mt.corelib.dao.provider.OspreyProvider;
import be.mt.corelib.dao.provider.RatingReasonProvider;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.dao.provider.SpecialNumberProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.dao.provider.TermsAndConditionProvider;
import be.mt.corelib.manager.CallAuthorizationManager;
import be.mt.corelib.manager.CallSummaryManager;
import be.mt.corelib.manager.GlobalManager;
import be.mt.corelib.manager.ServicePreferenceManager;
import be.mt.corelib.manager.SpecialNumberManager;
import be.mt.corelib.manager.StatusManager;
import be.mt.corelib.manager.SupportWizzardSummaryManager;
import be.mt.corelib.model.AccessPointConfiguration;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.model.Entry;
import be.mt.corelib.model.FaqItem;
import be.mt.corelib.model.KeyholeServer;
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
import be.mt.corelib.provisioning.provisionable.ClientVersionReporter;
import be.mt.corelib.provisioning.provisionable.PostLoginActions;
import be.mt.corelib.strategy.DialerNumberStategy;
import be.mt.corelib.strategy.SipErrorStrategy;

import com.jalvador.smartcall.R;
import com.jalvador.smartcall.auth.VirginAuthManager;
import com.jalvador.smartcall.dao.PlanProvider;
import com.jalvador.smartcall.provisioning.VirginProvisioningManager;
import com.jalvador.smartcall.remote.VirginApiProvider;
import com.jalvador.smartcall.remote.jsonrpc.VirginApiProviderRPC;
import com.jalvador.smartcall.strategy.DialerNumberVirginStrategy;
import com.jalvador.smartcall.strategy.SipErrorVirginStrategy;
import com.jalvador.smartcall.wizard.VirginTask;

public class BaseApplication extends be.mt.corelib.application.BaseApplication {

    /**
     * All wiring happens in this one method, passing local variables from step to step. Moving a
     * constructor above an object it takes would not compile.
     */
    @Override
    protected void initManagers() {
        AppInfo appInfo = App.AppInfo;

        // set up Osprey first, the api depends on it.
        OspreyProvider ospreyProvider = new OspreyProvider(this, App.AppInfo.prefixedVersion);
        // prepare the api
        VirginApiProvider remote = new VirginApiProviderRPC(this, appInfo.versionName, ospreyProvider);
        // set up auth for the api.
        AuthManager authManager = new VirginAuthManager(this, remote, appInfo.accountType, appInfo.flavour);
        // set up spear, pushing it trough remote and authManager
        SpearProvider spearProvider = new SpearProvider(this, appInfo, remote, authManager);
        // Sonar is given the application context, while the neighbouring providers are given this
        // application object itself.
        SonarProvider sonarProvider = new SonarProvider(this.getApplicationContext(), appInfo, remote, authManager);
        OrganizationURLProvider organizationURLProvider = new OrganizationURLProvider(this, remote, appInfo);
        FaqProvider faqProvider = new FaqProvider(this, remote, appInfo);
        TermsAndConditionProvider termsProvider = new TermsAndConditionProvider(this, remote, appInfo);
        RatingReasonProvider ratingReasonProvider = new RatingReasonProvider(this, remote, appInfo);
        // Plan and identity providers take no context, only the auth manager and the remote API.
        PlanProvider planProvider = new PlanProvider(authManager, remote, appInfo);
        IdentityProvider identityProvider = new IdentityProvider(authManager, remote);
        // The version reporter and post-login actions are not data providers; they are only
        // registered with provisioning below.
        ClientVersionReporter clientVersionReporter =
                new ClientVersionReporter(authManager, remote, appInfo);
        PostLoginActions postLoginActions = new PostLoginActions(this);

        // set up the data manager, add all providers.
        DataManager dataManager = new DataManager();
        // Plain providers are added with addProvider, while plan, spear, sonar and osprey go
        // through addListProvider.
        dataManager.addProvider(organizationURLProvider);
        dataManager.addProvider(faqProvider);
        dataManager.addProvider(termsProvider);
        dataManager.addProvider(ratingReasonProvider);
        dataManager.addListProvider(planProvider);
        dataManager.addProvider(identityProvider);
        dataManager.addListProvider(spearProvider);
        dataManager.addListProvider(sonarProvider);
        dataManager.addListProvider(ospreyProvider);

        // App.Data is assigned only after every provider has been added, so this method never
        // exposes a partly filled data manager.
        App.Data = dataManager;

        // set up the call manager.
        // step 1: set up summary handlers for rating.
        int minCallRatingMillis = 1000 * getResources().getInteger(R.integer.config_time_before_rating_screen);
        Call.CallSummaryHandler innerHandler = new RatingHandler(this, minCallRatingMillis);
        // The handlers are nested: the monitoring handler wraps the rating handler, and only the
        // outer one is handed to the call manager.
        Call.CallSummaryHandler summaryHandler = new MonitoringHandler(this, innerHandler);
        BigPictureNotificationProvider notificationProvider = new BigPictureNotificationProvider(this);
        // set up the call manager.
        App.CallManager = new CallManager(this, authManager, remote, summaryHandler, notificationProvider);
        // step 2: the call checks, in CallDecisionMaker's order. The first quick check that returns a
        // number ends the quick checks, so platform numbers skip the others.
        if (getResources().getBoolean(R.bool.config_dialer_platform_numbers_enabled)) {
            // Platform numbers come from a string array resource, and this interceptor is
            // registered only when the config flag is on; with the flag off it is absent from the
            // chain.
            App.CallManager.addCallInterceptor(new PlatformNumberInterceptor(getResources().getStringArray(R.array.platform_numbers)));
        }
        if (getResources().getBoolean(R.bool.config_dialer_debug_commands_enabled)) {
            // Debug command handling is likewise gated by a boolean resource.
            App.CallManager.addCallInterceptor(new EasterEggInterceptor(this));
        }
        App.CallManager.addCallInterceptor(new SpecialCharactersInterceptor(this));
        App.CallManager.addCallInterceptor(new EmergencyNumberInterceptor(this));
        // reads the special numbers SpecialNumberManager stores
        App.CallManager.addCallInterceptor(new SpecialNumberInterceptor(this, new SpecialNumberProvider(this, remote, appInfo)));
        // The captive portal check is registered last, after the special number interceptor.
        App.CallManager.addCallInterceptor(new CaptivePortalInterceptor(this));
        // step 3: SIP code listeners; the first that throws decides. 516, 518 and 401 are account
        // states here (as in SipErrorVirginStrategy), 481 the callee hanging up.
        App.CallManager.addSipCodeListener(new UserStatusListener(this));
        // Listeners are added in a fixed order: user status first, then callee hangup, then the
        // generic error listener.
        App.CallManager.addSipCodeListener(new CalleeHangupListener(this));
        App.CallManager.addSipCodeListener(new GenericErrorListener(this));

        // set up provisioning
        App.ProvisioningManager = new VirginProvisioningManager(authManager, remote, this);
        // add the provisionables (plan, identity and sonar-less list providers are not added here)
        App.ProvisioningManager.addProvisionable(ospreyProvider);
        // The version reporter is registered right after Osprey and before spear and the content
        // providers.
        App.ProvisioningManager.addProvisionable(clientVersionReporter);
        App.ProvisioningManager.addProvisionable(spearProvider);
        App.ProvisioningManager.addProvisionable(organizationURLProvider);
        App.ProvisioningManager.addProvisionable(ratingReasonProvider);
        App.ProvisioningManager.addProvisionable(faqProvider);
        App.ProvisioningManager.addProvisionable(termsProvider);
        // Post-login actions are registered before sonar, which comes last.
        App.ProvisioningManager.addProvisionable(postLoginActions);
        App.ProvisioningManager.addProvisionable(sonarProvider);

        // inject the callsummary manager.
        App.CallSummaryManager = new CallSummaryManager(getApplicationContext(), remote, authManager);
        // Each manager below takes the same remote and authManager instances built above.
        App.CallAuthorizationManager = new CallAuthorizationManager(getApplicationContext(),
                                                               remote, authManager);
        App.StatusManager = new StatusManager(getApplicationContext(), remote, authManager);
        // ServicePreferenceManager is the only manager here created without a context.
        App.ServicePreferenceManager = new ServicePreferenceManager(remote, authManager);
        App.SpecialNumberManager = new SpecialNumberManager(getApplicationContext(), remote, authManager);
        App.GlobalManager = new GlobalManager(getApplicationContext(), remote, authManager);

        // The support wizard summary manager follows the same pattern as the other managers.
        App.SupportSummaryManager = new SupportWizzardSummaryManager(getApplicationContext(), remote, authManager);
    }

    @Override
    public DialerNumberStategy getDialerNumberStategy() {
        // A new strategy is built on every call; nothing is cached.
        return new DialerNumberVirginStrategy(this.getApplicationContext());
    }

    @Override
    public SipErrorStrategy getSipErrorStrategy() {
        // A new instance is returned on every call, with no context.
        return new SipErrorVirginStrategy();
    }

    @Override
    public Class<?>[] getDatabaseClasses() {
        // A new array is built on every call, naming thirteen model classes for the database.
        return new Class<?>[]{
                RatingReason.class,
                FaqItem.class,
                Entry.class,
                SipServer.class,
                SonarServer.class,
                SapperServer.class,
                AccessPointConfiguration.class,
                OspreyServer.class,
                KeyholeServer.class,
                OrganizationUrls.class,
                SpecialNumber.class,
                CallSummary.class,
                SupportWizardSummary.class
        };
    }

    @Override
    public Task getTask() {
        // A new task is returned on every call.
        return new VirginTask();
    }

    @Override
    public VqiNotification getVqiNotification() { return new VqiNotificationLoop(this.getApplicationContext()); }
}
