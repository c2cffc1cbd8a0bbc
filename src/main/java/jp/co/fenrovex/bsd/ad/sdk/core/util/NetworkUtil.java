package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

/**
 * This class provides the utility of network.
 */
public class NetworkUtil {

    /**
     * These are this class's own values, not ConnectivityManager type constants.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_CELLULAR = 0;
    public static final int TYPE_WIFI = 1;

    /**
     * Return result the network is connected the mobile network.
     *
     * @param context context of application
     * @return result the network is connected the mobile network
     */
    public static boolean isMobileConnected(Context context) {
        // Checks every network, not only the active one. Any connected mobile-type network counts.
        final List<Integer> TYPES = Arrays.asList(
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_MOBILE_HIPRI,
            ConnectivityManager.TYPE_MOBILE_MMS,
            ConnectivityManager.TYPE_MOBILE_SUPL);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        Network[] networkArray = manager.getAllNetworks();
        // No network list means the device is reported as not on mobile.
        if (networkArray == null) {
            return false;
        }
        for (Network network : networkArray) {
            NetworkInfo networkInfo = manager.getNetworkInfo(network);
            if (networkInfo == null) {
                continue;
            }
            if (TYPES.contains(networkInfo.getType())
            && networkInfo.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return whether Wi-Fi is enabled.
     *
     * @param context context of application
     * @return true if Wi-Fi is enabled
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Return SSID of connected Wi-Fi.
     *
     * @param context context of application
     * @return SSID of connected Wi-Fi. <code>null</code> if this terminal
     *         is not connected to a Wi-Fi network.
     */
    public static String getConnectedSSID(Context context) {
        // Placeholder SSID values are compared ignoring case and treated as not connected, like a
        // null SSID.
        final String[] INVALID_SSID_ARRAY = {
            "<unknown ssid>",
            "0x",
            ""};
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = (info != null) ? info.getSSID() : null;
        if (ssid == null) {
            return null;
        }
        for (String invalidSsid : INVALID_SSID_ARRAY) {
            if (ssid.equalsIgnoreCase(invalidSsid)) {
                return null;
            }
        }
        // The SSID may still be wrapped in double quotes; isSameSsid accepts both forms.
        return ssid;
    }

    /**
     * Return BSSID of connected Wi-Fi.
     *
     * @param context context of application
     * @return BSSID of connected Wi-Fi. <code>null</code> if this terminal
     *         is not connected to a Wi-Fi network.
     */
    public static String getConnectedBSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return (info != null) ? info.getBSSID() : null;
    }

    /**
     * Return the broadcast address when using WFD.
     * @param hostAddress should be address of wifi connection
     * @return the broadcast address when using WFD.
     */
    public static String getWfdBroadcastAddress(String hostAddress) {
        // Used when the address is null or is not four dot-separated parts.
        final String WFD_DIRECTED_BROADCAST = "192.168.115.255";
        if (hostAddress == null) {
            return WFD_DIRECTED_BROADCAST;
        }
        String[] items = hostAddress.split("\\.");
        if (items.length != 4) {
            return WFD_DIRECTED_BROADCAST;
        }
        return items[0] + "." + items[1] + "." + items[2] + ".255";
    }

    /**
     * Return the connected network.
     * @return the connected network
     */
    @SuppressWarnings("deprecation")
    public static int getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        // Looks only at the active network. No active network gives TYPE_UNKNOWN.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return TYPE_UNKNOWN;
        }

        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return TYPE_CELLULAR;
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            // Ethernet, VPN and other types are all reported as TYPE_UNKNOWN.
            default:
                return TYPE_UNKNOWN;
        }
    }

    /**
     * Compare SSID ignoring "" difference.
     *
     * @param ssid1 SSID
     * @param ssid2 SSID
     * @return true if meaning are same.
     */
    public static boolean isSameSsid(final String ssid1, final String ssid2) {
        // Two nulls are equal, and a null ssid1 never matches a non-null ssid2. For example, abc
        // and "abc" with quotes are treated as the same SSID.
        return ((ssid1 == null) && (ssid2 == null))
                || ((ssid1 != null)
                && (ssid1.equals(ssid2)
                || ("\"" + ssid1 + "\"").equals(ssid2)
                || ssid1.equals("\"" + ssid2 + "\"")));
    }

}
