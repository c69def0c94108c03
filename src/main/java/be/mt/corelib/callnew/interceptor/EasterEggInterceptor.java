/*
 * Treats certain dialled codes as commands instead of numbers: sync requests, opening a superuser
 * screen or the CPU activity, a provisioning reset, and a per-access-point RTP port choice.
 * quickCheckOutgoing passes the number through each check in turn. A check that recognises its
 * code ends the call attempt by throwing a CallException, which may carry an intent to start. The
 * RTP port check only shows toasts and saves a setting, so it lets the call go on. The full-call
 * checks do nothing.
 */
package be.mt.corelib.callnew.interceptor;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import be.mt.cherry.R;
import be.mt.cherry.contacts.ContactPresenceAdapter;
import be.mt.cherry.servers.AccessPointConfigurationManager;
import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.activity.CpuActivity;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.callnew.Call;
import be.mt.corelib.callnew.CallException;
import be.mt.corelib.callnew.CallInterceptor;
import be.mt.corelib.model.AccessPointConfiguration;
import be.mt.corelib.provisioning.ProvisioningManager;

public class EasterEggInterceptor implements CallInterceptor {

    /**
     * Two hashes, one to nine digits, two hashes; nine digits is at most 999999999, which still
     * fits in an int for parseInt.
     */
    private static final String SYNC_REGEX = "##\\d{1,9}##";

    private final Context mContext;

    public EasterEggInterceptor(Context context) {

        mContext = context;
    }

    @Override
    public void checkOutgoing(Call call) throws CallException {
    }

    @Override
    public void checkIncoming(Call call) throws CallException {
    }

    @Override
    public String quickCheckOutgoing(String number) throws CallException {

        // Order matters when a code fits more than one pattern: "##4242##" matches SYNC_REGEX, but
        // 4242 falls to the switch default, so checkSync returns and checkSuperUser then handles
        // it.
        checkSync(number);
        checkSuperUser(number);
        checkLogout(number);
        checkRtpPortSelection(number);

        return null;
    }

    private void checkSuperUser(String number) throws CallException {

        // Either code opens the activity named by a configurable action string; NO_HISTORY keeps
        // it off the back stack, and NEW_TASK is needed because mContext may not be an activity.
        if (number.equals("##4242##") || number.equals("***787378737###")) {

            Intent intent = new Intent();
            intent.setAction(mContext.getString(R.string.config_superuser_intent));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

            throw new CallException(intent);

        } else if (number.equals("##2785623##")) {

            Intent intent = new Intent(mContext, CpuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

            throw new CallException(intent);
        }
    }

    private void checkLogout(String number) throws CallException {

        // The reset is done by the provisioning manager, and the intent it returns is handed up
        // through the exception to be started.
        if (number.equals("###7446688###")) {

            ProvisioningManager manager = BaseApplication.getProvisioningManager();

            Intent intent = manager.reset();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            throw new CallException(intent);
        }
    }

    private void checkRtpPortSelection(String number) {

        // "##42#" prefix and "##" suffix must leave one to nine digits in between
        if (number.matches("##42#\\d{1,9}##")) {

            // The toast only warns; the port is still stored for whatever access point
            // configuration is current.
            if (!NetworkUtil.hasWifi(mContext)) {
                Toast.makeText(mContext, "RTP port selection only works on wifi", Toast.LENGTH_LONG).show();
            }

            // Skips the five-character "##42#" prefix and the two-character "##" suffix, so
            // "##42#5004##" gives 5004. That code does not match SYNC_REGEX, because of its third
            // '#'.
            int rtpPort = Integer.parseInt(number.substring(5, number.length() - 2));

            // The configuration is read, changed and written back, so only preferredRtpPort
            // changes and the other stored fields keep their values.
            AccessPointConfigurationManager manager = new AccessPointConfigurationManager(mContext);
            AccessPointConfiguration config = manager.getCurrentAccessPointConfiguration();

            config.preferredRtpPort = rtpPort;

            manager.updateAccessPointConfiguration(config);

            String ssid = NetworkUtil.getWifiEssid(mContext);

            Toast.makeText(mContext, "rtp port " + rtpPort + " selected for AP " + ssid, Toast.LENGTH_LONG).show();
        }
    }

    @Deprecated
    private void checkSync(String number) throws CallException {

        if (number.matches(SYNC_REGEX)) {

            // Drops the two leading and two trailing hashes, so "##421##" gives 421.
            int numericNumber = Integer.parseInt(number.substring(2, number.length() - 2));

            switch (numericNumber) {

                case 421:

                    doSync(3);

                    // Each recognised sync code throws a CallException without an intent, so no
                    // call is placed and no screen is opened.
                    throw new CallException();

                case 422:

                    doSync(1);

                    throw new CallException();

                case 423:

                    doSync(2);

                    throw new CallException();

                case 424:

                    doSync(4);

                    throw new CallException();

                case 425:

                    doSync(5);

                    throw new CallException();

                case 426:

                    doSyncUsersOnTheService();

                    throw new CallException();

                default:

                    break;
            }
        }
    }

    private void doSync(int syncInterval) {

        // The interval value goes out as an extra of an app-wide broadcast, and whichever receiver
        // handles that action acts on it.
        Intent intent = new Intent();
        intent.setAction("be.mt.cherry.syncrequest");
        intent.putExtra("be.mt.cherry.syncinterval", syncInterval);

        mContext.sendBroadcast(intent);
    }

    private void doSyncUsersOnTheService() {

        final ContactPresenceAdapter adapter = ContactPresenceAdapter.getInstance(mContext);

        // Runs on a new thread so that the user sync does not hold up the thread checking the
        // dialled number.
        new Thread(new Runnable() {
            @Override
            public void run() {

                adapter.syncUsersOnTheService();
            }
        }).start();
    }
}
