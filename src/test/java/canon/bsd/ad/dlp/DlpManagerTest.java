/*
 * Drives the DlpManager plugin through App.call under Robolectric and checks its JSON replies. The
 * tests cover how the launch intent sets the cooperation and update answers, and how a printer
 * shared by a companion content provider is added and selected. They also cover how the companion
 * package is detected and how the connected Wi-Fi name is reported. A test that changes the launch
 * or the shared printer starts another App so the plugin sees the change.
 */
package canon.bsd.ad.dlp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Properties;

import jp.co.fenrovex.bsd.ad.pixmaprint.SharedPrinterProvider;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.iphone.cp.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DlpManagerTest {

    /**
     * Sends the action with an empty argument array and parses the reply message as one JSON
     * object. A reply that is not an object fails the test with a JSONException.
     */
    private static JSONObject call(App app, String action) throws Exception {
        return new JSONObject(app.call("DlpManager", action, "[]").message);
    }

    /**
     * Starts the app as if another app had sent it this URI with ACTION_SEND, so the plugin sees
     * the URI's scheme and query.
     */
    private static App launchedBy(String uri) {
        return App.start(new Intent(Intent.ACTION_SEND, Uri.parse(uri)));
    }

    @Test
    public void cooperationAndUpdateFollowTheLaunch() throws Exception {
        // A link with this scheme counts as cooperation with "cpis", and version 1.2.11 asks for
        // an update.
        App app = launchedBy("canonij6://share?version=1.2.11");
        assertEquals("{\"result\":\"true\",\"cooperation\":\"cpis\"}", call(app, "isCooperation").toString());
        assertEquals("true", call(app, "isNeedUpdate").getString("needUpdate"));

        // Read with the line above, these fix a numeric part-by-part comparison. As text, 1.2.11
        // sorts below 1.2.9, yet 1.2.11 needs an update while 1.2.9 does not, and 1.3 does.
        app = launchedBy("canonij6://share?version=1.2.9");
        assertEquals("false", call(app, "isNeedUpdate").getString("needUpdate"));
        app = launchedBy("canonij6://share?version=1.3");
        assertEquals("true", call(app, "isNeedUpdate").getString("needUpdate"));

        // A content URI from another app is reported as otherApp and asks for no update.
        app = launchedBy("content://other.app/photo.jpg");
        assertEquals("otherApp", call(app, "isCooperation").getString("cooperation"));
        assertEquals("false", call(app, "isNeedUpdate").getString("needUpdate"));

        // With no launch intent, the cooperation answer is standalone.
        app = App.start();
        assertEquals("{\"result\":\"true\",\"cooperation\":\"standalone\"}", call(app, "isCooperation").toString());
    }

    @Test
    public void sharedPrinterIsAddedAndSelected() throws Exception {
        // Registers SharedPrinterProvider under the authority of SHARED_PRINTER_URI so the
        // plugin's query reaches it.
        Robolectric.setupContentProvider(SharedPrinterProvider.class, IjPrinterCapabilityData.SHARED_PRINTER_URI.getAuthority());
        Properties shared = new Properties();
        shared.setProperty("mac_address", "00:11:22:33:44:55");
        // The printerModel the plugin reports is the MDL value of this device id, Sample 100.
        shared.setProperty("device_id", "MFG:Sample;MDL:Sample 100;CLS:PRINTER;");
        SharedPrinterProvider.share(shared);
        App app = App.start();

        JSONObject need = call(app, "isNeedAddSharingPrinter");
        assertEquals("true", need.getString("needAdd"));
        assertEquals("Sample 100", need.getString("printerModel"));
        assertEquals("true", call(app, "addSharingPrinter").getString("result"));
        // A separate PrinterManager on the same activity sees the added printer as the only one
        // and as the selected one.
        PrinterManager manager = new PrinterManager(app.activity);
        assertEquals(1, manager.getNumAllPrinters());
        assertEquals("00:11:22:33:44:55", manager.getSelectedPrinter().getMacAddress());

        // With nothing shared, a fresh launch needs no add, and addSharingPrinter reports false.
        SharedPrinterProvider.share(null);
        app = App.start();
        assertEquals("false", call(app, "isNeedAddSharingPrinter").getString("needAdd"));
        assertEquals("false", call(app, "addSharingPrinter").getString("result"));
    }

    @Test
    public void noCompanionAppSharesNothing() throws Exception {
        App app = App.start();
        assertEquals("false", call(app, "isNeedAddSharingPrinter").getString("needAdd"));
        assertEquals("false", call(app, "isCpisInstalled").getString("installed"));

        // The package name alone marks the companion as installed; the shadow package manager adds
        // it without any APK.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "jp.co.fenrovex.bsd.ad.pixmaprint";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(app.activity.getPackageManager()).installPackage(companion);
        assertEquals("true", call(app, "isCpisInstalled").getString("installed"));
    }

    @Test
    public void ssidIsTheConnectedWifiName() throws Exception {
        App app = App.start();
        // The shadows set both the connection info and the Wi-Fi state, so the reply can be
        // checked exactly, key order included.
        WifiManager wifi = (WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        assertEquals("{\"result\":\"true\",\"locationPerm\":true,\"wifi\":\"true\",\"ssid\":\"Home\"}",
                call(app, "getSSID").toString());

        // With Wi-Fi off, the SSID is an empty string even though the connection info still names
        // Home.
        wifi.setWifiEnabled(false);
        JSONObject off = call(app, "getSSID");
        assertEquals("false", off.getString("wifi"));
        assertEquals("", off.getString("ssid"));
    }
}
