/*
 * Cordova plugin that, at startup, stores the scheme and "version" query parameter of an
 * ACTION_SEND intent's data URI, along with this app's own version name, in private preferences.
 * It then answers JavaScript calls using those stored values and the device's state. execute
 * dispatches on the action string, and each branch builds a JSONObject whose flags are mostly the
 * strings "true" or "false" before passing it to callbackContext.success. The two sharing-printer
 * actions share mData and mPrinter. addSharingPrinter saves a printer only after
 * isNeedAddSharingPrinter has loaded capability data into mData. An unrecognized action still
 * returns true and sends no callback.
 */
package canon.bsd.ad.dlp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for cooperation with the print app and sharing printers.
 */
public class DlpManager extends CordovaPlugin {
    /**
     * Tag passed to DlpCustomLog, whose methods have empty bodies, so the log strings below are
     * built but never written anywhere.
     */
    private static final String TAG = DlpManager.class.getName();

    /**
     * A stored scheme that contains this substring is reported by isCooperation as cooperation
     * with cpis.
     */
    static final String DLP_URL = "canonij6";
    /**
     * Name of the private SharedPreferences file that initializeDlp writes and execute reads.
     */
    static final String PREF_SCHEME = "dlpscheme";
    static final String URL_SCHEME = "scheme";
    static final String URL_VERSION = "version";
    /**
     * Preference keys for the version requested by the caller and this app's own version, which
     * isNeedUpdate compares.
     */
    static final String URL_NEED_VERSION = "need_version";
    static final String URL_APP_VERSION = "app_version";

    /**
     * Action names that JavaScript passes to execute.
     */
    static final String METHOD_IS_COOPERATION = "isCooperation";
    static final String METHOD_IS_NEED_UPDATE = "isNeedUpdate";

    static final String METHOD_IS_NEED_ADD_SHARING_PRINTER = "isNeedAddSharingPrinter";
    static final String METHOD_ADD_SHARING_PRINTER = "addSharingPrinter";
    static final String METHOD_IS_CPIS_INSTALL = "isCpisInstalled";
    static final String METHOD_GET_SSID = "getSSID";

    static final String CPIS_INSTALL = "cpis_install";

    // common json
    static final String JSON_KEY_RESULT = "result";
    /**
     * Flags are sent as strings rather than JSON booleans, so the JavaScript side must compare
     * against "true" and "false".
     */
    static final String JSON_KEY_TRUE = "true";
    static final String JSON_KEY_FALSE = "false";

    // Cooperate json
    static final String JSON_KEY_COOP = "cooperation";
    /**
     * Possible values of JSON_KEY_COOP in the isCooperation reply.
     */
    static final String JSON_KEY_CPIS = "cpis";
    static final String JSON_KEY_OTHER_APP = "otherApp";
    static final String JSON_KEY_STANDALONE = "standalone";

    // Need update json
    static final String JSON_KEY_UPDATE = "needUpdate";

    // Need add sharing printer json
    static final String JSON_KEY_NEED_ADD = "needAdd";
    /**
     * The isNeedAddSharingPrinter reply holds an empty string here unless a model name is found.
     */
    static final String JSON_KEY_PRINTMODEL = "printerModel";

    // wifi connection
    private static final String JSON_KEY_LOC_PERM = "locationPerm";
    /**
     * Keys in the getSSID reply.
     */
    static final String JSON_KEY_WIFI = "wifi";
    static final String JSON_KEY_SSID = "ssid";

    // cpis install
    static final String JSON_KEY_CPIS_INSTALL = "installed";

    /**
     * Media type codes that isValidMediaDisc looks for in a list.
     */
    static final int CLSS_IVEC_MEDIA_PRINTABLE_DISC_RECOMMENDED = 19;
    static final int CLSS_IVEC_MEDIA_PRINTABLE_DISC_OTHERS = 20;

    /**
     * Set by initializeDlp and read by isCooperation to tell an other-app launch from a standalone
     * one.
     */
    String mIntentAction;
    Context mContext;
    CallbackContext cbContext;
    /**
     * Shared between the two sharing-printer runnables, so the printer built by the check can be
     * saved without rebuilding it.
     */
    IjCsPrinter mPrinter;
    IjPrinterCapabilityData mData;

    /**
     * Runs once when the plugin is created, so the stored values describe the intent that launched
     * the activity.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        initializeDlp(cordova.getActivity());
    }

    /**
     * initializeDlp
     * Get scheme, need_version, app_version.
     * @param activity    Application Activity
     */
    public void initializeDlp(Activity activity) {
        DlpCustomLog.d(TAG, "initializeDlp start");
        // Get activity intent
        Intent intent = activity.getIntent();
        // Get intent action
        mIntentAction = intent.getAction();

        // start edit shared preferences
        SharedPreferences pref = activity.getSharedPreferences(PREF_SCHEME, Context.MODE_PRIVATE);
        // All writes go through this one editor and take effect together at apply.
        SharedPreferences.Editor editor = pref.edit();
        // delete scheme if already stored
        editor.putString(URL_SCHEME, "");
        // Every launch resets these values to empty, so values from an earlier share do not carry
        // over.
        editor.putString(URL_NEED_VERSION, "");
        editor.putString(URL_APP_VERSION, "");

        DlpCustomLog.d(TAG, "initializeDlp: action = " + mIntentAction);
        // Only an ACTION_SEND intent that carries a data URI fills in real values; any other
        // launch leaves all three values empty.
        if (Intent.ACTION_SEND.equals(mIntentAction)) {
            // intent action is Intent.ACTION_SEND
            DlpCustomLog.d(TAG, "initializeDlp: ACTION_SEND");
            // Get URI
            Uri data = intent.getData();
            DlpCustomLog.d(TAG, "initializeDlp: data:" + data);
            if (data != null) {
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    // Looks up this app's own package; if that lookup fails, the values stay
                    // empty.
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                            activity.getApplicationContext().getPackageName(), 0);
                    String appVersion = packageInfo.versionName;
                    // Get scheme
                    String scheme = data.getScheme();
                    // Get Need Version from the "version" query parameter
                    String needVersion = data.getQueryParameter(URL_VERSION);
                    // Save
                    editor.putString(URL_SCHEME, scheme);
                    // A missing version parameter yields null, which the editor treats as removing
                    // the key, so isNeedUpdate then reads its "" default.
                    editor.putString(URL_NEED_VERSION, needVersion);
                    editor.putString(URL_APP_VERSION, appVersion);
                    DlpCustomLog.d(TAG,
                            "initializeDlp: scheme=" + scheme + " needVersion=" + needVersion + " appVersion=" + appVersion);
                } catch (PackageManager.NameNotFoundException e) {
                    DlpCustomLog.printStackTrace(e);
                }
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in execute see the new values.
        editor.apply();

        DlpCustomLog.d(TAG, "initializeDlp end");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The application context is refreshed on each call and is also used by the posted
        // runnables.
        mContext = cordova.getActivity().getApplicationContext();

        if (action.equals(METHOD_IS_COOPERATION)) {
            JSONObject json = new JSONObject();
            // These defaults are returned only when no scheme was ever stored; after initializeDlp
            // the scheme is at least "".
            json.put(JSON_KEY_RESULT, JSON_KEY_FALSE);
            json.put(JSON_KEY_COOP, JSON_KEY_STANDALONE);

            SharedPreferences pref = mContext.getSharedPreferences(PREF_SCHEME, Context.MODE_PRIVATE);
            String sUri = pref.getString(URL_SCHEME, null);
            DlpCustomLog.d("isCooperation", "sUri = " + sUri);
            if (sUri != null) {
                // For example, a stored scheme of "canonij6" gives result "true" and cooperation
                // "cpis".
                if (sUri.contains(DLP_URL)) {
                    // use DLP
                    json.put(JSON_KEY_RESULT, JSON_KEY_TRUE);
                    json.put(JSON_KEY_COOP, JSON_KEY_CPIS);
                } else if (Intent.ACTION_SEND.equals(mIntentAction)) {
                    // use other app
                    json.put(JSON_KEY_RESULT, JSON_KEY_TRUE);
                    json.put(JSON_KEY_COOP, JSON_KEY_OTHER_APP);
                } else {
                    // After a normal launch the stored scheme is "", which reaches this branch and
                    // gives result "true" with standalone.
                    json.put(JSON_KEY_RESULT, JSON_KEY_TRUE);
                    json.put(JSON_KEY_COOP, JSON_KEY_STANDALONE);
                }
            }
            callbackContext.success(json);
        } else if (action.equals(METHOD_IS_NEED_UPDATE)) {
            JSONObject json = new JSONObject();
            // These defaults remain if either version string is empty.
            json.put(JSON_KEY_RESULT, JSON_KEY_FALSE);
            json.put(JSON_KEY_UPDATE, JSON_KEY_FALSE);

            SharedPreferences pref = mContext.getSharedPreferences(PREF_SCHEME, Context.MODE_PRIVATE);
            final String sNeedVer = pref.getString(URL_NEED_VERSION, "");
            final String sAppVer = pref.getString(URL_APP_VERSION, "");

            DlpCustomLog.d("isNeedUpdate", "sNeedVer = " + sNeedVer);
            DlpCustomLog.d("isNeedUpdate", "sAppVer = " + sAppVer);

            // empty check
            if (!sNeedVer.isEmpty() && !sAppVer.isEmpty()) {
                // Splits on a literal dot; a part that is not a number, such as "0-beta", makes
                // Integer.parseInt throw NumberFormatException out of execute.
                String[] needVer = sNeedVer.split("\\.");
                String[] appVer = sAppVer.split("\\.");
                // if need version is newer, compared part by part; a missing part counts as 0
                for (int i = 0; i < Math.max(needVer.length, appVer.length); i++) {
                    int need = i < needVer.length ? Integer.parseInt(needVer[i]) : 0;
                    int app = i < appVer.length ? Integer.parseInt(appVer[i]) : 0;
                    if (need != app) {
                        if (need > app) {
                            json.put(JSON_KEY_RESULT, JSON_KEY_TRUE);
                            json.put(JSON_KEY_UPDATE, JSON_KEY_TRUE);
                        }
                        // The first part that differs decides the result; if the app's part is
                        // higher, the loop stops and the reply stays false.
                        break;
                    }
                }
            }
            callbackContext.success(json);
        } else if (action.equals(METHOD_IS_NEED_ADD_SHARING_PRINTER)) {
            // The work is posted through a Handler, so execute returns true before the callback is
            // sent.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    try {
                        // needAdd starts as true and becomes false only when no capability data
                        // can be loaded.
                        json.put(JSON_KEY_RESULT, JSON_KEY_TRUE);
                        json.put(JSON_KEY_NEED_ADD, JSON_KEY_TRUE);
                        json.put(JSON_KEY_PRINTMODEL, "");
                        
                        // The result is kept in mData so addSharingPrinter can build or save the
                        // same printer.
                        mData = IjPrinterCapabilityData.loadDataFrom(mContext);
                        if (mData != null) {
                            PrinterManager manager = new PrinterManager(mContext);

                            // The model name is filled in only when this count check passes;
                            // otherwise the reply keeps needAdd "true" and an empty printerModel.
                            if (manager.getNumAllPrinters() >= 0) {
                                String sID = Settings.Secure.getString(
                                        mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    
                                // The device's ANDROID_ID is passed together with the same package
                                // name that isCpisInstalled checks.
                                mPrinter = new IjCsPrinter(mData, "jp.co.fenrovex.bsd.ad.pixmaprint", sID);
                                mPrinter.applyDefaultDeviceSettings();
                                mPrinter.applyDefaultFunctionSettings();
                                
                                String printerModel = mPrinter.getModelName();
                                if(null != printerModel){
                                    json.put(JSON_KEY_PRINTMODEL, printerModel);
                                }
                            }
                        }else{
                            json.put(JSON_KEY_NEED_ADD, JSON_KEY_FALSE);
                        }
                        callbackContext.success(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (action.equals(METHOD_ADD_SHARING_PRINTER)) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject();
                        json.put(JSON_KEY_RESULT, JSON_KEY_FALSE);
                        
                        // If isNeedAddSharingPrinter has not loaded data yet, the reply stays
                        // result "false" and nothing is saved.
                        if (mData != null) {
                            // Reuses the printer built by the check, or builds one the same way if
                            // none exists.
                            if (mPrinter == null) {
                                String sID = Settings.Secure.getString(
                                        mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    
                                mPrinter = new IjCsPrinter(mData, "jp.co.fenrovex.bsd.ad.pixmaprint", sID);
                                mPrinter.applyDefaultDeviceSettings();
                                mPrinter.applyDefaultFunctionSettings();
                            }
                            PrinterManager manager = new PrinterManager(mContext);
                            manager.savePrinter(mPrinter);

                            // If Number Of Printer is 1, then, set Default Printer
                            int numPrinter = manager.getNumAllPrinters();
                            // The saved printer becomes the selected one only when it is the only
                            // printer; with a count of 3, for example, the selection is left
                            // unchanged.
                            if (numPrinter == 1){
                                manager.setSelectedPrinter(mPrinter);
                            }
                            json.put(JSON_KEY_RESULT, JSON_KEY_TRUE);
                        }
                        callbackContext.success(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if(action.equals(METHOD_GET_SSID)){
            JSONObject json = new JSONObject();
            json.put(JSON_KEY_RESULT, JSON_KEY_TRUE);
            // locationPerm is sent as a JSON boolean that is always true, unlike the string flags.
            json.put(JSON_KEY_LOC_PERM, true);
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // wifi on
            if (wifiManager.isWifiEnabled()) {
                json.put(JSON_KEY_WIFI, JSON_KEY_TRUE);
                // getSSID returns the network name in double quotes, which are removed here.
                String ssid = wifiInfo.getSSID().replace("\"", "");
                // Known placeholder spellings for an unknown SSID are reported as an empty SSID.
                if(ssid.equals("<unknown ssid>") || ssid.equals("<unknown_ssid>") || ssid.equals("<unknown-ssid>")) {
                    ssid = "";
                }
                json.put(JSON_KEY_SSID, ssid);
            // wifi off
            } else {
                json.put(JSON_KEY_WIFI, JSON_KEY_FALSE);
                json.put(JSON_KEY_SSID, "");
            }
            callbackContext.success(json);
        } else if(action.equals(METHOD_IS_CPIS_INSTALL)) {

            JSONObject json = new JSONObject();
            json.put(JSON_KEY_RESULT, JSON_KEY_TRUE);
            // Assumes the package is installed; a NameNotFoundException from the lookup switches
            // the flag to "false".
            json.put(JSON_KEY_CPIS_INSTALL, JSON_KEY_TRUE);

            try {
                PackageManager pm = mContext.getPackageManager();
                pm.getApplicationInfo("jp.co.fenrovex.bsd.ad.pixmaprint", 0);
             } catch (PackageManager.NameNotFoundException e) {
                json.put(JSON_KEY_CPIS_INSTALL, JSON_KEY_FALSE);
             }

            callbackContext.success(json);
        }

        // Returns true for every action, including ones no branch handles.
        return true;
    }

    /**
     * Returns true as soon as the list holds code 19 or 20; a null or empty list gives false.
     */
    private static boolean isValidMediaDisc(List<Integer> listMediaType) {
        boolean result = false;
        if (listMediaType != null) {
            Integer type;
            for (int i = 0; i < listMediaType.size(); i++) {
                type = listMediaType.get(i);
                // Each element is unboxed for the comparison, so a null element throws
                // NullPointerException.
                if (type == CLSS_IVEC_MEDIA_PRINTABLE_DISC_OTHERS
                        || type == CLSS_IVEC_MEDIA_PRINTABLE_DISC_RECOMMENDED) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
