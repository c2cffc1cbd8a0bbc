/*
 * Robolectric tests of NetworkUtil's static queries, each reading a shadow ConnectivityManager or
 * WifiManager that the test sets up just before the call. They cover how the active network's type
 * maps to NetworkUtil's constants, the Wi-Fi enabled state, the connected SSID and BSSID, and the
 * broadcast address derived from a host address.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tellsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no setup, Robolectric's default active network is expected to count as cellular.
        assertEquals(NetworkUtil.TYPE_CELLULAR, NetworkUtil.getActiveNetwork(context));
        assertTrue(NetworkUtil.isMobileConnected(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkUtil.TYPE_WIFI, NetworkUtil.getActiveNetwork(context));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Ethernet, like having no active network at all, maps to TYPE_UNKNOWN.
        assertEquals(NetworkUtil.TYPE_UNKNOWN, NetworkUtil.getActiveNetwork(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkUtil.TYPE_UNKNOWN, NetworkUtil.getActiveNetwork(context));
    }

    @Test
    public void readsTheConnectedWifi() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        assertFalse(NetworkUtil.isWifiEnabled(context));
        wm.setWifiEnabled(true);
        assertTrue(NetworkUtil.isWifiEnabled(context));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("printer-net");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wm).setConnectionInfo(info);
        String ssid = NetworkUtil.getConnectedSSID(context);
        // The SSID read back is compared in each argument position, so isSameSsid must not depend
        // on order.
        assertTrue(NetworkUtil.isSameSsid("printer-net", ssid));
        assertTrue(NetworkUtil.isSameSsid(ssid, "printer-net"));
        assertFalse(NetworkUtil.isSameSsid("other", ssid));
        assertEquals("00:11:22:33:44:55", NetworkUtil.getConnectedBSSID(context));

        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        // A fresh WifiInfo has no SSID set, and getConnectedSSID is expected to report that as
        // null.
        assertNull(NetworkUtil.getConnectedSSID(context));
    }

    @Test
    public void broadcastsOnTheHostsSubnet() {
        assertEquals("192.168.1.255", NetworkUtil.getWfdBroadcastAddress("192.168.1.20"));
        // Both an IPv6 address and null fall back to the fixed 192.168.115.255.
        assertEquals("192.168.115.255", NetworkUtil.getWfdBroadcastAddress("fe80::1"));
        assertEquals("192.168.115.255", NetworkUtil.getWfdBroadcastAddress(null));
    }
}
