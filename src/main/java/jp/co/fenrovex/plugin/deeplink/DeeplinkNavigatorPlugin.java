/*
 * Delivers deep links and notification payloads to one long-lived JavaScript callback. A VIEW
 * intent's URI becomes a JSON object of selected query parameters; it comes from the launching
 * intent in pluginInitialize or from a later intent in onNewIntent. Notification data arrives
 * through the static sendPushPayload, which DeeplinkNavigatorActivity calls. JavaScript must first
 * call onNotificationOpened to register the callback; until then the link waits in deepLinkObject
 * and the push in lastPush, and registerNotification sends them. Lifecycle callbacks keep the
 * static appState current, and onStart/onStop add up foreground time in SharedPreferences.
 */
package jp.co.fenrovex.plugin.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeeplinkNavigatorPlugin extends CordovaPlugin {

    /**
     * The only action execute accepts; JavaScript calls it to register the kept callback that
     * receives deep links and push payloads.
     */
    private static final String ACTION_ON_NOTIFICATION_OPENED = "onNotificationOpened";

    /**
     * Preference keys for the foreground time tracked in onStart/onStop: the accumulated
     * milliseconds and the whole minutes derived from them.
     */
    private static final String KEY_TOTAL_MINUTE = "KEY_TOTAL_ACTIVE_MINUTE";
    private static final String KEY_COUNTING_TIME = "KEY_COUNTING_TIME";
    private static final String LEAN_PLUM_PREFERENCES = "preference";
    private SharedPreferences mPrefs;

    /**
     * Numeric app-state codes shared with DeeplinkNavigatorActivity and sent to JavaScript as the
     * appState field.
     */
    static final Integer APP_STATE_BACKGROUND = 0;
    static final Integer APP_STATE_FOREGROUND = 1;
    static final Integer APP_STATE_NOT_FOREGROUND = 2;

    static final String PARAM_TYPE = "type";
    static final String PARAM_ID = "ID";
    static final String PARAM_SPV = "SPV";
    static final String PARAM_FROM_ID = "FromID";


    /**
     * Static so DeeplinkNavigatorActivity can reach them without a plugin instance; lastPush and
     * deepLinkObject hold undelivered payloads until a callback is registered.
     */
    private static Map<String, Object> lastPush = null;
    private static Integer appState = APP_STATE_BACKGROUND;
    private static CallbackContext mPushCallback = null;
    private static JSONObject deepLinkObject = null;

    private static final String EMPTY = "";

    private static final String LEAN_PLUM_PLUGIN_TYPE = "PLUGIN_TYPE_CALLBACK";
    private static final String LEAN_PLUM_PLUGIN_TYPE_NOTIFICATION = "notification";
    private static final String LEAN_PLUM_PLUGIN_TYPE_DEEP_LINK = "deep_link";


    private String intentAction;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Activity activity = cordova.getActivity();
        mPrefs = activity.getSharedPreferences(LEAN_PLUM_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // Handles a cold start: the intent that launched the activity is parsed once the plugin is
        // set up, and it is flagged as background.
        setupDeepLink(cordova.getActivity().getIntent(), true);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        if(action.equals(ACTION_ON_NOTIFICATION_OPENED)) {
            // Registration runs off the WebView thread; returning true leaves the call open for
            // the kept callback.
            cordova.getThreadPool().execute(() -> {
                registerNotification(callbackContext);
            });
            return true;
        } else {
            callbackContext.error("Method not found");
            return false;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.getAction() != null) {
            if(intent.getAction().equals(Intent.ACTION_VIEW)) {
                setupDeepLink(intent, false);
                // If no callback is registered yet, the new object stays in deepLinkObject for
                // registerNotification to send.
                if(deepLinkObject != null && mPushCallback != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, deepLinkObject);
                    pluginResult.setKeepCallback(true);
                    mPushCallback.sendPluginResult(pluginResult);
                    // Cleared after delivery so registerNotification does not send it again.
                    deepLinkObject = null;
                }
            }
        }
    }

    private void setupDeepLink(Intent intent, boolean isColdStart) {
        intentAction = intent.getAction();
        if(intentAction != null) {
            if(intentAction.equals(Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if(uri != null) {
                    try {
                        // Each VIEW intent with data replaces any deep link still waiting to be
                        // delivered.
                        deepLinkObject = new JSONObject();
                        // A cold start reports background (0); a link arriving while the app is
                        // running reports not foreground (2).
                        if(isColdStart) {
                            deepLinkObject.put("appState", DeeplinkNavigatorPlugin.APP_STATE_BACKGROUND);
                        } else {
                            deepLinkObject.put("appState", DeeplinkNavigatorPlugin.APP_STATE_NOT_FOREGROUND);
                        }
                        deepLinkObject.put(LEAN_PLUM_PLUGIN_TYPE, LEAN_PLUM_PLUGIN_TYPE_DEEP_LINK);
                        // Only query parameters present in the URI are copied; e.g. ?type=a&ID=7
                        // yields type and ID but no SPV or FromID.
                        if(getQueryParam(uri, PARAM_TYPE) != null) {
                            deepLinkObject.put(PARAM_TYPE, getQueryParam(uri, PARAM_TYPE));
                        }
                        if(getQueryParam(uri, PARAM_ID) != null) {
                            deepLinkObject.put(PARAM_ID, getQueryParam(uri, PARAM_ID));
                        }
                        if(getQueryParam(uri, PARAM_SPV) != null) {
                            deepLinkObject.put(PARAM_SPV, getQueryParam(uri, PARAM_SPV));
                        }
                        if(getQueryParam(uri, PARAM_FROM_ID) != null) {
                            deepLinkObject.put(PARAM_FROM_ID, getQueryParam(uri, PARAM_FROM_ID));
                        }
                    } catch (Exception ignored) { }
                }
            }
        }
    }

    /**
     * Sends push payload keys & values to JavaScript.
     *
     * @param push Map<String, Object>
     */
    static void sendPushPayload(Map<String, Object> push) {
        try {
            JSONObject pushEventData = new JSONObject();
            // The type marker is written first, so a push entry with the same key overrides it.
            pushEventData.put(LEAN_PLUM_PLUGIN_TYPE, LEAN_PLUM_PLUGIN_TYPE_NOTIFICATION);

            for (String key : push.keySet()) {
                pushEventData.put(key, push.get(key));
            }

            // If no callback is registered, the send throws and the catch keeps the payload in
            // lastPush for replay; once sent, it is not replayed.
            lastPush = push;
            PluginResult pushEvent = new PluginResult(PluginResult.Status.OK, pushEventData);
            pushEvent.setKeepCallback(true);
            mPushCallback.sendPluginResult(pushEvent);
            lastPush = null;
        } catch(Exception ignored) {
            lastPush = push;
        }
    }

    /**
     * Registers pushCallback & sends last push notification if not empty.
     *
     * @param callbackContext Push callback
     */
    private void registerNotification(CallbackContext callbackContext) {
        // Replaces any earlier callback; all later results go to this one.
        mPushCallback = callbackContext;

        // A pending deep link is delivered before any stored push.
        if(deepLinkObject != null) {
            PluginResult pushEvent = new PluginResult(PluginResult.Status.OK, deepLinkObject);
            pushEvent.setKeepCallback(true);
            mPushCallback.sendPluginResult(pushEvent);
            deepLinkObject = null;
        }

        if(lastPush != null) {
            sendPushPayload(lastPush);
            lastPush = null;
        } else {
            // With no stored push, an empty-string result still answers the registration call.
            PluginResult pushEvent = new PluginResult(PluginResult.Status.OK, EMPTY);
            pushEvent.setKeepCallback(true);
            mPushCallback.sendPluginResult(pushEvent);
        }
    }

    /**
     * Returns null for a missing key, or when Uri.getQueryParameter throws, as it does for
     * non-hierarchical URIs such as mailto: links.
     */
    private String getQueryParam(Uri uri, String key) {
        try {
            return uri.getQueryParameter(key);

        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // The foreground value set here and in onStart is what DeeplinkNavigatorActivity reads to
        // decide whether to relaunch.
        appState = APP_STATE_FOREGROUND;
    }

    @Override
    public void onPause(boolean multitasking){
        appState = APP_STATE_NOT_FOREGROUND;
        super.onPause(multitasking);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the start of the visible session that onStop adds to the stored total.
        mStartTime = System.currentTimeMillis();
        appState = APP_STATE_FOREGROUND;
    }

    @Override
    public void onStop() {
        // Adds this session to the stored milliseconds. For example, 90,000 stored plus a 150,000
        // ms session gives 240,000, and 240,000 / 60,000 = 4 minutes. Minutes come from the
        // running total, so partial minutes carry over between sessions.
        long countingTime = mPrefs.getLong(KEY_COUNTING_TIME, 0) + (System.currentTimeMillis() - mStartTime);
        long totalMinutes = countingTime / (60 * 1000);
        mPrefs.edit().putLong(KEY_COUNTING_TIME, countingTime).apply();
        mPrefs.edit().putLong(KEY_TOTAL_MINUTE, totalMinutes).apply();
        appState = APP_STATE_NOT_FOREGROUND;
        super.onStop();
    }
    private long mStartTime;
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Read by DeeplinkNavigatorActivity to choose the appState value and decide whether to
     * relaunch.
     */
    static Integer getAppState() {
        return appState;
    }
}
