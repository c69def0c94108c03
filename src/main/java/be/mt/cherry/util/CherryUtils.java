/*
 * Static helpers that read and write the app's shared preferences through Global.getPrefs and
 * query telephony, Wi-Fi and call state. Several methods share preference keys: "account.user" and
 * "account.pass" feed provisioning and the credential hash, "account.euid" holds the enduser id,
 * and "user.IMSI" binds the app to the first SIM it sees. getEnduserId, when the stored id cannot
 * be parsed, starts a background fetch that stores a fresh id and throws at once, so callers must
 * retry later. The incoming-call path checks GSM and SIP state, then optionally runs a UDP quality
 * test under a Wi-Fi lock before deciding whether to open InCallActivity.
 */
package be.mt.cherry.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.cherry.contacts.EnduserInvalidException;
import be.mt.cherry.servers.ServerManagerImpl;
import be.mt.cherry.tools.MD5;
import be.mt.cherry.widgets.CherryDialog;
import be.mt.corelib.activity.InCallActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.service.CallService;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.Locale;

public class CherryUtils {
    /**
     * Default for "user.IMSI" that marks no SIM as recorded yet.
     */
    private static final String UNKNOWN_SIM = "unknownsim";

    /**
     * Return true if current SIM card is same as the card used while first startup. Also true if SIM card check is disabled
     * 
     * @param context
     * @return boolean
     */
    public static boolean isSimCardValid(Context context) {
        // With the feature flag off, every state passes, even a device with no SIM.
        if (!context.getResources().getBoolean(R.bool.config_feature_simcheck)) {
            return true;
        }

        if (!hasSimCard(context)) {
            return false;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsiFromUser = Global.getPrefs(context).getString("user.IMSI", UNKNOWN_SIM);
        String imsiFromSim = tm.getSubscriberId();

        // An unreadable subscriber id fails the check and stores nothing, so binding waits for a
        // later call.
        if (imsiFromSim == null) {
            return false;
        }

        // The first readable SIM is stored and accepted; later calls must match it. With
        // "unknownsim" stored and SIM id X, X is saved and true is returned; a later SIM Y then
        // returns false.
        if (imsiFromUser.equals(UNKNOWN_SIM)) {
            Global.getPrefs(context).edit().putString("user.IMSI", imsiFromSim).commit();
        } else {
            if (!imsiFromUser.equals(imsiFromSim)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the device has a SIM card
     * 
     * @param context
     * @return boolean
     */
    public static boolean hasSimCard(Context context) {
        if ("LG-P500".equals(Build.MODEL)) { // the LG-P500 is always treated as having a SIM card
            return true;
        }
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only ABSENT and UNKNOWN count as no SIM; states such as PIN_REQUIRED or READY count as
        // having one.
        return (!(tel.getSimState() == TelephonyManager.SIM_STATE_ABSENT || tel.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN));
    }

    /**
     * Returns true if user and pass are not empty and the server settings are sane
     * 
     * @param context
     * @return
     */
    public static boolean isApplicationProvisioned(Context context) {

        SharedPreferences prefs = Global.getPrefs(context);
        String user = prefs.getString("account.user", "");
        String pass = prefs.getString("account.pass", "");

        // Both user and password must be non-empty; either missing means not provisioned.
        boolean hasValues = !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass);

        // Check first volume levels when application is started
        if (!hasValues) {
            // Runs on every call while credentials are empty, overwriting any stored level
            // adjustments with the model defaults.
            checkForVolumeLevels(context);
            return false;
        }

        ServerManagerImpl serverManager = new ServerManagerImpl(context);
        // Once credentials exist, the answer rests only on the server settings check.
        return serverManager.isSane();

    }

    public static void updateEnduserId(Context context, long enduserId) {
        SharedPreferences.Editor editor = Global.getPrefs(context).edit();
        // Stored as a string, which getEnduserId parses back with Long.parseLong.
        editor.putString("account.euid", Long.toString(enduserId));
        editor.commit();
    }

    public static void checkForVolumeLevels(Context context) {
        if (Build.MODEL.equals("GT-I9000")) { // GT-I9000 gets lower level adjustments
            // Transmit and receive get the same factor; each put is its own edit and commit.
            Global.getPrefs(context).edit().putFloat("callsettings.txleveladjust", 0.2f).commit();
            Global.getPrefs(context).edit().putFloat("callsettings.rxleveladjust", 0.2f).commit();
        } else {
            Global.getPrefs(context).edit().putFloat("callsettings.txleveladjust", 2.0f).commit();
            Global.getPrefs(context).edit().putFloat("callsettings.rxleveladjust", 2.0f).commit();
        }
    }

    /**
     * Returns a SharedPreference string from the current username
     * 
     * @param context
     * @return String
     */
    public static String getUsername(Context context) {
        return Global.getPrefs(context).getString("account.user", "");
    }

    public static long getEnduserId(Context context) throws EnduserInvalidException {
        // An absent key yields "", which fails parsing just like a non-numeric value.
        String euString = Global.getPrefs(context).getString("account.euid", "");
        long id;
        try {
            id = Long.parseLong(euString);
        } catch (NumberFormatException e) {
            DebugLog.e("EnduserId is not known", e);
            // The fetch runs asynchronously, so this call still throws even if the fetch soon
            // succeeds; the next call can then read the stored id.
            fetchEnduserIdFromServer(context);
            throw new EnduserInvalidException();
        }
        return id;
    }

    private static void fetchEnduserIdFromServer(final Context context) {
        // Runs the network request off the caller's thread; only a successful fetch updates the
        // preference, and an IOException is logged with no retry.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long id = BaseApplication.App.GlobalManager.getEnduserId();
                    CherryUtils.updateEnduserId(context, id);
                } catch (IOException e) {
                    DebugLog.e("fetching EndUserId failed", e);
                }
            }
        });
        t.start();
    }

    /**
     * Returns a SharedPreference string from the current password
     * 
     * @param context
     * @return String
     */
    public static String getPassword(Context context) {
        return Global.getPrefs(context).getString("account.pass", "");
    }

    /**
     * returns a MD5 hash value, hashed from concatenation of username,realm and password
     * 
     * @param context
     * @return String
     */
    public static String getUsernamePasswordHash(Context context) {
        String userid = Global.getPrefs(context).getString("account.user", "");
        String pass = Global.getPrefs(context).getString("account.pass", "");
        final String realm = "realm.example";
        // With user "u" and password "p" the hashed text is "u", the fixed realm and "p" joined by
        // colons; empty credentials are hashed as well.
        String source = userid + ":" + realm + ":" + pass;
        return MD5.md5(source);
    }

    /**
     * Returns the configured protocol name
     * 
     * @param context
     * @return String
     */
    public static String getProtocolName(Context context) {
        return context.getString(R.string.config_protocol_name);
    }

    public static String getC2DMRegistrationId(Context context) {
        return Global.getPrefs(context).getString("c2dm.registrationid", "");
    }

    public static void setC2DMRegistrationId(Context context, String registrationid) {
        // commit writes the preference synchronously before returning.
        Global.getPrefs(context).edit().putString("c2dm.registrationid", registrationid).commit();
    }

    /**
     * Returns true if the platform supports C2DM (API level 8 and up)
     * 
     * @return boolean
     */
    public static boolean useC2DM(Context context) {
        // The context is not used; the decision rests only on the API level.
        return Build.VERSION.SDK_INT >= 8;
    }

    public static boolean hasC2DMRegistrationId(Context context) {
        // The empty default means no id has been stored.
        return !getC2DMRegistrationId(context).equals("");
    }

    @Deprecated
    public static boolean isNumberVerified(Context context) {
        return Global.getPrefs(context).getBoolean("account.verified", false);
    }

    @Deprecated
    public static void setNumberVerified(Context context, boolean verified) {
        Global.getPrefs(context).edit().putBoolean("account.verified", verified).commit();
    }

    public static void showHandoverWarningPopup(Context context) {
        CherryDialog builder = new CherryDialog(context);

        builder.setTitle(context.getString(R.string.handover_warning_popup_title));
        builder.setMessage(context.getString(R.string.handover_warning_popup_message));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    public static void showMobileVoipWarningPopup(Context context) {
        CherryDialog builder = new CherryDialog(context);

        builder.setTitle(context.getString(R.string.mobilevoip_warning_popup_title));
        builder.setMessage(context.getString(R.string.mobilevoip_warning_popup_message));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Small function to start the VoIP call activity
     */
    public static void startVoipCallActivity(Context context, String number) {
        Intent i = new Intent(context, InCallActivity.class);
        i.putExtra("be.mt.cherry.EXTRA_CALL_OUTGOING_NUMBER", number);
        // Together with CLEAR_TOP, an InCallActivity already in the task is brought forward with
        // the activities above it cleared, and an instance already on top receives the intent
        // instead of a new one being created.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Updates the language of this application
     * 
     * @param context
     */
    public static void updateLanguageConfiguration(Context context) {
        String language = Global.getPrefs(context).getString("settings.language", "no_language_selected");
        // The sentinel default leaves the current configuration untouched; otherwise a language
        // code such as "nl" becomes the new locale.
        if (!language.equals("no_language_selected")) {
            Locale locale = new Locale(language);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Starts a voip call on an incoming call
     * 
     * @param context
     * @param number
     */
    public static void configureForIncomingCallAndStartCall(Context context, String number) {
        // first check if gsm is on call
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing or off-hook GSM call means no VoIP call screen is started, only a debug log.
        if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            DebugLog.d(DebugLog.CATEGORY_CALL, "gsm already on call");
        } else {

            // A call already tracked by CallService ends the method before any lock or test.
            if (isCallServiceRunning()) {
                DebugLog.d(DebugLog.CATEGORY_CALL, "sip already active, returning");
                return;
            }

            DebugLog.w(DebugLog.CATEGORY_CALL, "Acquiring WiFi lock");
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The high-performance lock is held only while the UDP test runs and is released
            // before the activity starts.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "callscreen");
            wifiLock.acquire();
            DebugLog.w(DebugLog.CATEGORY_CALL, "WiFi Lock acquired");

            boolean showInCallActivity = true;
            if (context.getResources().getBoolean(R.bool.config_feature_incomming_call_udp_test)) {
                int packetsToSend = context.getResources().getInteger(R.integer.config_feature_udp_test_packets_to_send);

                DebugLog.w(DebugLog.CATEGORY_CALL, "Starting UDP test");
                // Runs synchronously, so the caller waits for all packets to be sent.
                UdpTestResult result = UdpTestUtil.runTest(context, packetsToSend);

                // A failed test is logged and ignored, leaving the call screen enabled.
                if (result.exception != null) {
                    DebugLog.e(DebugLog.CATEGORY_CALL, "Exception during network quality test", result.exception);
                } else {
                    double packetLossThreshold = context.getResources().getInteger(R.integer.config_feature_udp_test_packet_loss_threshold);

                    // The comparison is strict: with a threshold of 20, a loss of 25 suppresses
                    // the call screen while a loss of exactly 20 still shows it.
                    showInCallActivity = !(result.packetLoss > packetLossThreshold);
                }
            }

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

            if (showInCallActivity) {
                DebugLog.d(DebugLog.CATEGORY_CALL, "starting call activity");
                Intent i = new Intent(context, InCallActivity.class);
                i.putExtra("be.mt.cherry.EXTRA_CALL_INCOMING_NUMBER", number);
                // NEW_TASK lets this start from a context that is not an activity, such as a
                // service or receiver.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    public static boolean isCallServiceRunning() {
        // Reads the shared flag that CallService keeps.
        return CallService.isCallRunning.get();
    }

    /**
     * Get the simcard countrycode or the default one associated to the bundle.
     * @param context
     * @return the countrycode
     */
    public static String getSimCountryCode(Context context) {
        String simCountryCode;
        // This flag, when set, overrides whatever the SIM reports.
        boolean alwaysDefaultCountryCode = context.getResources().getBoolean(R.bool.config_always_countrycode_form_country_origin);
        String defaultSimCountryCode = context.getResources().getString(R.string.config_default_sim_country_code);

        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a READY SIM supplies its own country; any other state falls back to the configured
        // default.
        switch (telMgr.getSimState()) {
        case TelephonyManager.SIM_STATE_READY: {
            // Uses the country of the SIM card, upper-cased, e.g. "be" becomes "BE".
            simCountryCode = telMgr.getSimCountryIso().toUpperCase(Locale.US);

            break;
        }
        default:
            simCountryCode = defaultSimCountryCode;
            break;
        }

        if (alwaysDefaultCountryCode) {
            // Applied after the switch, so even a READY SIM's country is replaced.
            simCountryCode = defaultSimCountryCode;
        }

        return simCountryCode;
    }

}
