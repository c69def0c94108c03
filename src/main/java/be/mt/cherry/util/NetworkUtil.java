package be.mt.cherry.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import be.mt.cherry.R;
import be.mt.cherry.settings.Settings;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Static connectivity checks, WiFi details and the captive portal test.
 */
public class NetworkUtil {

    public enum WifiConnectionState {
        DISABLED, ENABLED, CONNECTED
    }

    public enum InternetConnectionState {
        CONNECTED, NO_IP_NETWORK, NO_WIFI, CAPTIVE_PORTAL,
    }

    /**
     * Exact body the test URLs must return, trailing newline included; any other body counts as
     * failure.
     */
    private static final String CAPTIVE_CHECK = "network_ok\n";

    /**
     * Tried in order; the first URL returning the expected body ends the check.
     */
    private static final String MONDIAL_CAPTIVE_TEST_URLS[] = new String[] { "http://captive-check1.example/network", "http://captive-check2.example/network", };

    /**
     * Milliseconds. Each URL may wait up to 3 s to connect and 5 s per read, so the captive check
     * blocks for seconds and must not run on the UI thread.
     */
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final int SOCKET_TIMEOUT = 5000;

    /**
     * Returns true if there is an active network, either Wifi, EDGE or 3g. Also respects the user settings for using EDGE and 3g for calls.
     * 
     * @param ctx
     * @return
     */
    public static boolean hasIpNetworkForCalls(Context ctx) {
        // WiFi always counts; mobile data counts only when the matching user setting allows calls
        // over it.
        return hasWifi(ctx) || (has3g(ctx) && Settings.get(ctx).use3GForCalls()) || (hasEdge(ctx) && Settings.get(ctx).useEdgeForCalls());
    }

    /**
     * Returns true if there is an active network, either Wifi, EDGE, 3g, ethernet or WiMAX.
     * 
     * @param ctx
     * @return
     */
    public static boolean hasIpNetwork(Context ctx) {
        // Unlike hasIpNetworkForCalls, this ignores the user settings.
        return hasWifi(ctx) || has3g(ctx) || hasEdge(ctx) || hasEthernet(ctx) || hasWimax(ctx);
    }

    public static boolean hasEdge(Context ctx) {
        NetworkInfo networkInfo = getNetworkInfo(ctx);
        // Only the active network is looked at, and only its subtype decides.
        if (networkInfo != null && NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
            int netSubType = networkInfo.getSubtype();
            if (netSubType == TelephonyManager.NETWORK_TYPE_GPRS || netSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return true;
            }
        }
        return false;
    }

    public static boolean has3g(Context ctx) {
        NetworkInfo networkInfo = getNetworkInfo(ctx);
        if (networkInfo != null && NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
            int netSubType = networkInfo.getSubtype();
            // NETWORK_TYPE_UNKNOWN is also counted, so any connected active network with subtype 0
            // qualifies.
            if (netSubType == TelephonyManager.NETWORK_TYPE_UMTS // 3
                    || netSubType == TelephonyManager.NETWORK_TYPE_CDMA // 4
                    || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 // 5
                    || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A // 6
                    || netSubType == TelephonyManager.NETWORK_TYPE_HSDPA // 8
                    || netSubType == TelephonyManager.NETWORK_TYPE_HSPA // 10
                    || netSubType == TelephonyManager.NETWORK_TYPE_HSUPA // 9
                    || netSubType == TelephonyManager.NETWORK_TYPE_1xRTT // 7
                    || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_B // 12
                    || netSubType == TelephonyManager.NETWORK_TYPE_LTE // 13
                    || netSubType == TelephonyManager.NETWORK_TYPE_EHRPD // 14
                    || netSubType == TelephonyManager.NETWORK_TYPE_HSPAP // 15
                    || netSubType == TelephonyManager.NETWORK_TYPE_UNKNOWN // 0
                    || netSubType == TelephonyManager.NETWORK_TYPE_IDEN // 11
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if we currently have wifi
     * 
     * @param ctx
     * @return boolean
     */
    public static boolean hasWifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Checks the WiFi network itself, whether or not it is the active one.
        return (wifiInfo != null) ? wifiInfo.isConnected() : false;
    }

    public static boolean hasEthernet(Context ctx) {
        NetworkInfo networkInfo = getNetworkInfo(ctx);
        // True only when the active network is ethernet and fully connected.
        return networkInfo != null && NetworkInfo.DetailedState.CONNECTED == networkInfo.getDetailedState() && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    public static boolean hasWimax(Context ctx) {
        NetworkInfo networkInfo = getNetworkInfo(ctx);
        return networkInfo != null && NetworkInfo.DetailedState.CONNECTED == networkInfo.getDetailedState() && networkInfo.getType() == ConnectivityManager.TYPE_WIMAX;
    }

    /**
     * Gets Wifi RSSI. Returns 0 if unknown
     * 
     */
    public static int getWifiRssi(Context ctx) {
        // Real RSSI values are negative dBm, so 0 cannot be mistaken for a reading.
        int result = 0;

        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if (wm.getConnectionInfo() != null) {
            result = wm.getConnectionInfo().getRssi();
        }

        return result;
    }

    /**
     * getWifiBssid returns the Basic Service Set Identifier or the network_no_bssid_found string if not found
     * 
     * @param ctx
     * @return bssid
     */
    public static String getWifiBssid(Context ctx) {
        String result;
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if (wm.getConnectionInfo() != null) {
            result = wm.getConnectionInfo().getBSSID();
            // A missing BSSID gives the same text as missing connection info.
            if (result == null) {
                result = ctx.getString(R.string.network_no_bssid_found);
            }
        } else {
            result = ctx.getString(R.string.network_no_bssid_found);
        }
        return result;
    }

    /**
     * getWifiEssid returns the Extended Service Set Identifier or the network_no_essid_found string if not found
     * 
     * @param ctx
     * @return String
     */
    public static String getWifiEssid(Context ctx) {
        String result;
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if (wm.getConnectionInfo() == null) {
            result = ctx.getString(R.string.network_no_essid_found);
        } else {
            // Returned as the platform reports it; newer platform versions wrap the SSID in double
            // quotes.
            result = wm.getConnectionInfo().getSSID();
            if (result == null) {
                result = ctx.getString(R.string.network_no_essid_found);
            }
        }
        return result;
    }

    private static NetworkInfo getNetworkInfo(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; every caller here checks for that.
        return cm.getActiveNetworkInfo();
    }

    /**
     * enableWifi if Wifi is not enabled
     * 
     * @param ctx
     */
    public static void enableWifi(Context ctx) {
        WifiManager wmanager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wmanager != null) {
            // Enabling is asynchronous, so WiFi is not yet connected when this returns.
            wmanager.setWifiEnabled(true);
        }
    }

    public static WifiConnectionState getWifiConnectionState(Context ctx) {
        // CONNECTED takes precedence; ENABLED means switched on but not connected.
        return hasWifi(ctx) ? WifiConnectionState.CONNECTED : isWifiEnabled(ctx) ? WifiConnectionState.ENABLED : WifiConnectionState.DISABLED;
    }

    /**
     * Returns true if the wifi is enabled
     * 
     * @param ctx
     * @return
     */
    public static boolean isWifiEnabled(Context ctx) {
        WifiManager wmanager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return (wmanager == null) ? false : wmanager.isWifiEnabled();
    }

    /**
     * Returns true if WiFi is enabled and there are any networks in range. This does not mean that its possible to make a connection to an AP.
     * 
     * @param ctx
     * @return boolean
     */
    public static boolean hasWifiNetworksInRange(Context ctx) {
        WifiManager wmanager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Reads the last scan results; no new scan is started.
        return (wmanager != null && wmanager.isWifiEnabled() && wmanager.getScanResults() != null && !wmanager.getScanResults().isEmpty());
    }

    public static String getLocalIp(Context context) {
        // Only dotted IPv4 text matches, so IPv6 addresses are skipped. The first non-loopback
        // IPv4 address wins, and "" is returned when none is found or on SocketException.
        Pattern pattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        try {
            for (Enumeration<?> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration<?> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String s = inetAddress.getHostAddress().toString();
                        if (pattern.matcher(s).matches()) {
                            return s;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // exception. just return empty string
        }
        return "";
    }

    /**
     * This function checks if we can connect to the network.  If the boolean 
     * is true, mobile network will not be taken into account
     * @param c
     * @param wifiOnly
     * @return
     */
    public static final InternetConnectionState checkInternetConnection(Context c, boolean wifiOnly) {
        // Order matters: NO_WIFI takes precedence over NO_IP_NETWORK, and the blocking HTTP check
        // runs only once an IP network exists.
        if (wifiOnly && !hasWifi(c))
            return InternetConnectionState.NO_WIFI;
        if (!hasIpNetwork(c)) {
            return InternetConnectionState.NO_IP_NETWORK;
        }
        if (isCaptivePortal())
            return InternetConnectionState.CAPTIVE_PORTAL;
        return InternetConnectionState.CONNECTED;
    }

    /**
     * Determines whether or not the current network connection points to a captive portal
     * by trying to connect to several test websites.
     * @return  Boolean  True if current connection is a captive portal, otherwise false
     */
    public static boolean isCaptivePortal() {
        // A portal is reported only when every URL fails, so one unreachable test server is not
        // enough. With no network at all this also returns true.
        for (int i = 0; i < MONDIAL_CAPTIVE_TEST_URLS.length; i++) {
            if (canConnectToMondialCaptiveUrl(MONDIAL_CAPTIVE_TEST_URLS[i]))
                return false;
        }
        return true;
    }

    /**
     * Tests whether or not we can get proper data from a specific test website
     * @return Boolean  True if website retrieval is successful and data is valid, otherwise false
     */
    private static boolean canConnectToMondialCaptiveUrl(String url) {
        // The random query makes each request unique, so a cached reply cannot pass the check.
        HttpGet httpGet = new HttpGet(url + "?i=" + UUID.randomUUID());
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        HttpResponse response;
        try {
            // Any response, including an error status, goes on to the body check; only the body
            // decides.
            response = httpClient.execute(httpGet);
            if (response == null)
                return false;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        boolean result = false;
        try {
            // Decoded as UTF-8 and compared exactly, case and trailing newline included.
            if (EntityUtils.toString(response.getEntity(), "UTF-8").equals(CAPTIVE_CHECK)) {
                result = true;
            }
        } catch (ParseException e) {
            DebugLog.e("NetworkCheck failed", e);
            e.printStackTrace();
        } catch (IOException e) {
            DebugLog.e("NetworkCheck failed", e);
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

}
