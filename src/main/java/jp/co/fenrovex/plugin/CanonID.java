/*
 * Cordova plugin that opens sign-in, account confirmation, logout or the service start page in a
 * custom tab and turns the app's return into a JavaScript callback. Each opener stores its
 * callback in callbackCanonID, records the purpose and sets isOpenNewIntent to false. When a
 * redirect intent brings the activity back, onNewIntent dispatches on that purpose; a resume
 * without such an intent reports "close". The plugin also reports location permission state, the
 * advertising ID and the UI language. Login results are checked by CIDResponse against the nonce
 * held by CIDRequest.
 */
package jp.co.fenrovex.plugin;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

// Callback methods to communicate with Cordova web view
public class CanonID extends CordovaPlugin {
    /**
     * One field serves all four custom-tab flows, so a later flow replaces the callback of an
     * earlier one.
     */
    private CallbackContext callbackCanonID = null;
    /**
     * Kept so that onRequestPermissionResult can answer the caller of initLocationPermission; it
     * is null until that action has run.
     */
    private CallbackContext callbackLocationPermission;
    private static final int REQ_ACCESS_FINE_LOCATION = 0;
    private static final String ACCESS_COARSE_LOCATION = android.Manifest.permission.ACCESS_COARSE_LOCATION;
    private CIDRequest cidRequest = new CIDRequest();
    /**
     * Created anew by each confirmAccount call; handlingConfirmAccountResult reads its nonce.
     */
    private CIDRequest confirmAccountRequestObj = null;
    /**
     * False while a custom tab opened here is pending and true once onNewIntent has run. Android
     * calls onNewIntent before onResume, so onResume can tell a redirect apart from a return
     * without one.
     */
    private boolean isOpenNewIntent = true;
    /**
     * Holds the access token from the last successful login or account confirmation.
     */
    private String access_token = "";
    /**
     * Holds one of the four action-name constants below and selects the handler in onNewIntent.
     */
    private String openWebviewForPurpose = "";
    private static final String LOGIN_ACTION_NAME = "LOGIN";
    private static final String CONFIRM_ACCOUNT_ACTION_NAME = "CONFIRM_ACCOUNT";
    private static final String LOGOUT_ACTION_NAME = "LOGOUT";
    private static final String OPEN_PAGE_CANONID = "PAGE_CANONID";

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if ("openWebViewCanonID".equals(action)) {
            this.openWebViewCanonID(callbackContext);
            return true;
        } else if ("getCid".equals(action)) {
            this.getCid(callbackContext);
            return true;
        } else if ("initLocationPermission".equals(action)) {
            this.initLocationPermission(callbackContext);
            return true;
        } else if ("showLocationAuthPopup".equals(action)) {
            this.showLocationAuthPopup(callbackContext);
            return true;
        } else if ("getUiLanguage".equals(action)) {
            this.getUiLanguage(callbackContext);
            return true;
        } else if ("logout".equals(action)) {
            this.logout(callbackContext);
            return true;
        } else if ("confirmAccount".equals(action)) {
            this.confirmAccount(callbackContext);
            return true;
        } else if ("forceCloseAuthenticationSession".equals(action)) {
            this.forceCloseAuthenticationSession(callbackContext);
            return true;
        } else if ("openPageCanonID".equals(action)) {
            this.openPageCanonID(callbackContext);
            return true;
        }
        return false;
    }

    // Initialize location permission portal
    private void initLocationPermission(CallbackContext callbackContext) {
        this.callbackLocationPermission = callbackContext;

        boolean result = cordova.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        PluginResult r = new PluginResult(PluginResult.Status.OK, result);
        // Keeping the callback open lets onRequestPermissionResult send later results through the
        // same context. JavaScript gets the current state now and an update after each permission
        // request.
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);
    }

    // Require location permission
    private void showLocationAuthPopup(CallbackContext callbackContext) {
        // The real answer arrives later in onRequestPermissionResult through
        // callbackLocationPermission; this success only confirms that the request was made.
        cordova.requestPermission(this, REQ_ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        callbackContext.success();
    }

    // Close the custom tab immediately
    private void forceCloseAuthenticationSession(CallbackContext callbackContext) {
        try {
            Intent launchIntent =
                    cordova
                            .getActivity()
                            .getPackageManager()
                            .getLaunchIntentForPackage(
                                    cordova.getActivity().getApplicationContext().getPackageName());
            if (launchIntent != null) {
                // FLAG_ACTIVITY_SINGLE_TOP reuses the activity if it is already at the top of the
                // stack instead of starting a new one.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            cordova.getActivity().startActivity(launchIntent);

            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error("Error close");
        }
    }

    // Open custom tab on app process
    private void openWebViewCanonID(CallbackContext callbackContext) {
        // Each call makes a new nonce in the shared static CIDRequest state, and handleUserLogin
        // later checks against it.
        String request = cidRequest.getRequest();

        final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder().enableUrlBarHiding();
        final CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.intent.setData(Uri.parse(request));
        // Every flow uses request code 100; flows are told apart by openWebviewForPurpose, not by
        // this code.
        int reqCode = 100;

        // Start custom tab activity.
        cordova.getActivity().startActivityForResult(customTabsIntent.intent, reqCode);
        // These three assignments prepare onNewIntent and onResume for this flow.
        callbackCanonID = callbackContext;
        this.openWebviewForPurpose = LOGIN_ACTION_NAME;
        this.isOpenNewIntent = false;
    }

    // Clear session
    private void logout(CallbackContext callbackContext) {
        String request = cidRequest.makeLogoutUrl();

        // makeLogoutUrl returns "" only when encoding the redirect failed.
        if (request.equals("")) {
            callbackContext.error("[CanonID] logout url is invalid");
            return;
        }

        final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder().enableUrlBarHiding();
        final CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.intent.setData(Uri.parse(request));
        int reqCode = 100;

        // Start custom tab activity.
        cordova.getActivity().startActivityForResult(customTabsIntent.intent, reqCode);
        callbackCanonID = callbackContext;
        this.openWebviewForPurpose = LOGOUT_ACTION_NAME;
        this.isOpenNewIntent = false;
    }

    // Sign in again with a fresh request to confirm the account
    private void confirmAccount(CallbackContext callbackContext) {
        // The new instance still shares CIDRequest's static nonce, so this call also replaces the
        // nonce that the main cidRequest reports.
        confirmAccountRequestObj = new CIDRequest();
        String request = confirmAccountRequestObj.getRequest();

        if (request.equals("")) {
            callbackContext.error("[CanonID] confirm account url is invalid");
            return;
        }

        final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder().enableUrlBarHiding();
        final CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.intent.setData(Uri.parse(request));
        int reqCode = 100;

        // Start custom tab activity.
        cordova.getActivity().startActivityForResult(customTabsIntent.intent, reqCode);
        callbackCanonID = callbackContext;
        this.openWebviewForPurpose = CONFIRM_ACCOUNT_ACTION_NAME;
        this.isOpenNewIntent = false;
    }

    // Open the account service start page
    private void openPageCanonID(CallbackContext callbackContext) {
        final CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder().enableUrlBarHiding();
        final CustomTabsIntent customTabsIntent = intentBuilder.build();
        // Opens the bare endpoint with no login parameters; onNewIntent answers success for this
        // purpose without reading the intent.
        customTabsIntent.intent.setData(Uri.parse(cidRequest.getEndpoint()));
        int reqCode = 100;

        // Start custom tab activity.
        cordova.getActivity().startActivityForResult(customTabsIntent.intent, reqCode);
        callbackCanonID = callbackContext;
        this.openWebviewForPurpose = OPEN_PAGE_CANONID;
        this.isOpenNewIntent = false;
    }

    // Get the advertising ID
    private void getCid(CallbackContext callbackContext) {
        try {
            // Any exception here is logged and reported as an error with an empty message.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity());

            String cid = adInfo.getId();

            callbackContext.success(cid);
        } catch (Exception e) {
            Log.d("Error getCID", e.toString());
            callbackContext.error("");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents that arrive before any flow has started are ignored. callbackCanonID is not
        // reset after a flow ends, so a later intent is dispatched again under the last recorded
        // purpose.
        if (callbackCanonID != null) {
            // Set before dispatch so that the onResume that follows does not report "close".
            this.isOpenNewIntent = true;

            switch (this.openWebviewForPurpose) {
                case OPEN_PAGE_CANONID:
                    callbackCanonID.success();
                    return;
                case LOGIN_ACTION_NAME:
                    this.handleUserLogin(intent);
                    break;
                case LOGOUT_ACTION_NAME:
                    this.handleUserLogout(intent);
                    break;
                case CONFIRM_ACCOUNT_ACTION_NAME:
                    this.handlingConfirmAccountResult(intent);
                    break;
                default:
                    callbackCanonID.error("[CanonID] Invalid action");
                    break;
            }
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        if (callbackCanonID != null) {
            // Reaching this point with the flag still false means the app resumed without a
            // redirect intent, for example after the user closed the tab, so the flow fails with
            // "close".
            if (!this.isOpenNewIntent) {
                callbackCanonID.error("close");
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_ACCESS_FINE_LOCATION) {
            // One denied entry is enough to report false. The result uses status OK with a
            // boolean, so JavaScript reads a value instead of an error.
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, false);
                    result.setKeepCallback(true);
                    callbackLocationPermission.sendPluginResult(result);

                    return;
                }
            }

            PluginResult result = new PluginResult(PluginResult.Status.OK, true);
            result.setKeepCallback(true);
            callbackLocationPermission.sendPluginResult(result);
        }
    }

    // called by javascript function to get current app ui language
    public void getUiLanguage(CallbackContext callbackContext) {
        try {
            // Recomputed from the current locale, so a language change since the last request is
            // picked up; an unmapped language gives "en-GB".
            cidRequest.createUiLanguage();
            String currentUILanguage = cidRequest.getUiLanguage();
            callbackContext.success(currentUILanguage);
        } catch (Exception e) {
            callbackContext.error("");
        }
    }

    private void handleUserLogin(Intent intent) {
        Uri uri = intent.getData();

        System.out.println("[CanonID] onNewIntent: " + this.openWebviewForPurpose);
        if (uri != null) {
            // The nonce is static, so this is the nonce from the latest getRequest call on any
            // CIDRequest instance; a token carrying a different nonce yields "invalid".
            CIDResponse response = new CIDResponse(uri, cidRequest.getNonce());
            String uuid = response.getUuid();
            if ("invalid".equals(uuid)) {
                // Failure is reported through success with the string "NULL" rather than through
                // error, so JavaScript must check the value.
                callbackCanonID.success("NULL");
            } else {
                access_token = response.getAccessToken();
                callbackCanonID.success(uuid);
            }
        } else {
            callbackCanonID.success("NULL");
        }
    }

    private void handleUserLogout(Intent intent) {
        // The intent is not inspected; any return to the app after logout counts as success.
        callbackCanonID.success("true");
    }

    private void handlingConfirmAccountResult(Intent intent) {
        try {
            Uri uri = intent.getData();

            // confirmAccountRequestObj is null only if confirmAccount has not run in this plugin
            // instance.
            if (uri == null || confirmAccountRequestObj == null) {
                callbackCanonID.success("NULL");
                return;
            }

            CIDResponse response = new CIDResponse(uri, confirmAccountRequestObj.getNonce());
            String uuid = response.getUuid();
            if (uuid.equals("invalid")) {
                callbackCanonID.success("NULL");
            } else {
                access_token = response.getAccessToken();
                System.out.println("[CanonID Confirm Account] uuid: " + uuid);
                callbackCanonID.success(uuid);
            }
        } catch (Exception e) {
            // Any exception also ends as success with "NULL", the same as a failed nonce check.
            callbackCanonID.success("NULL");
        }
    }
}
