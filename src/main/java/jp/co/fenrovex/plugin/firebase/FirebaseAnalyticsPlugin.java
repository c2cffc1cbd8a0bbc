/*
 * Lets JavaScript drive Firebase Analytics. execute matches the action name and hands the work to
 * a private handler on Cordova's thread pool, so results come back later through the
 * CallbackContext. Each handler checks its arguments, calls the FirebaseAnalytics instance made in
 * pluginInitialize, and answers through handleSuccess or handleError. Those two build a small JSON
 * object tagged with the action name. parse turns a JSON object into a Bundle for event and
 * default parameters.
 */
package jp.co.fenrovex.plugin.firebase;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAnalyticsPlugin extends CordovaPlugin {

    private static final String TAG = "FirebaseAnalyticsPlugin";

    private static final String ACTION_LOG_EVENT = "logEvent";
    private static final String ACTION_SET_USER_ID = "setUserId";
    private static final String ACTION_SET_USER_PROPERTY = "setUserProperty";
    private static final String ACTION_SET_ANALYTICS_COLLECTION_ENABLED = "setAnalyticsCollectionEnabled";
    private static final String ACTION_SET_DEFAULT_EVENT_PARAMETERS = "setDefaultEventParameters";
    private static final String ACTION_RESET_ANALYTICS_DATA = "resetAnalyticsData";

    private static final String KEY_ERROR = "error";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_MESSAGE = "message";

    /**
     * Created in pluginInitialize; every handler uses this single instance.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void pluginInitialize() {
        Log.d(TAG, "Starting Firebase Analytics plugin");
        firebaseAnalytics = FirebaseAnalytics.getInstance(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Each known action is queued on the Cordova thread pool and reported later through the
        // callback; true tells Cordova the action was accepted.
        switch (action) {
            case ACTION_LOG_EVENT: {
                cordova.getThreadPool().execute(() -> logEvent(callbackContext, args));
                return true;
            }
            case ACTION_SET_USER_ID: {
                cordova.getThreadPool().execute(() -> setUserId( callbackContext, args));
                return true;
            }
            case ACTION_SET_USER_PROPERTY: {
                cordova.getThreadPool().execute(() -> setUserProperty( callbackContext, args));
                return true;
            }
            case ACTION_SET_ANALYTICS_COLLECTION_ENABLED: {
                cordova.getThreadPool().execute(() -> setAnalyticsCollectionEnabled( callbackContext, args));
                return true;
            }
            case ACTION_SET_DEFAULT_EVENT_PARAMETERS: {
                cordova.getThreadPool().execute(() -> setDefaultEventParameters( callbackContext, args));
                return true;
            }
            case ACTION_RESET_ANALYTICS_DATA: {
                cordova.getThreadPool().execute(() -> resetAnalyticsData( callbackContext));
                return true;
            }
            // Unknown actions fail at once, on the calling thread.
            default: {
                callbackContext.error("Method not found");
                return false;
            }
        }
    }

    private void logEvent(CallbackContext callbackContext, JSONArray data) {
        // An absent or empty argument array is rejected before Firebase is touched.
        if(data == null || data.length() == 0) {
            handleError(callbackContext, "Invalid request!", ACTION_LOG_EVENT);
            return;
        }
        try {
            String eventName = data.getString(0);
            // optJSONObject returns null when the second argument is absent or not an object.
            // parse then fails on it, and the catch sends that failure to JavaScript, so events
            // need a parameter object, even an empty one.
            Bundle params = parse(data.optJSONObject(1));
            firebaseAnalytics.logEvent(eventName, params);
            handleSuccess(callbackContext, "Success!", ACTION_LOG_EVENT);
        } catch (Exception e) {
            handleError(callbackContext, e.getMessage(), ACTION_LOG_EVENT);
        }

    }

    private void setUserId(CallbackContext callbackContext, JSONArray data) {
        if(data == null || data.length() == 0) {
            handleError(callbackContext, "Invalid request!", ACTION_SET_USER_ID);
            return;
        }
        try {
            // A JSON null clears the user id by passing null to Firebase.
            String userId = data.isNull(0) ? null : data.getString(0);
            firebaseAnalytics.setUserId(userId);
            handleSuccess(callbackContext, "Success!", ACTION_SET_USER_ID);
        } catch (Exception e) {
            handleError(callbackContext, e.getMessage(), ACTION_SET_USER_ID);
        }
    }

    private void setUserProperty(CallbackContext callbackContext, JSONArray data) {
        if(data == null || data.length() == 0) {
            handleError(callbackContext, "Invalid request!", ACTION_SET_USER_PROPERTY);
            return;
        }
        try {
            String name = data.getString(0);
            // JSONObject.NULL.equals is true for both JSON null and a Java null, so an explicit
            // null or a missing second element both pass null, which clears the property; e.g.
            // ["tier"] clears tier.
            String value = JSONObject.NULL.equals(data.opt(1)) ? null : data.getString(1);
            firebaseAnalytics.setUserProperty(name, value);
            handleSuccess(callbackContext, "Success!", ACTION_SET_USER_PROPERTY);
        } catch (Exception e) {
            handleError(callbackContext, e.getMessage(), ACTION_SET_USER_PROPERTY);
        }
    }

    private void setAnalyticsCollectionEnabled(CallbackContext callbackContext, JSONArray data) {
        if(data == null || data.length() == 0) {
            handleError(callbackContext, "Invalid request!", ACTION_SET_ANALYTICS_COLLECTION_ENABLED);
            return;
        }
        try {
            // A first argument that JSONArray cannot read as a boolean ends in the catch and is
            // reported as an error.
            boolean enabled = data.getBoolean(0);
            firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
            handleSuccess(callbackContext, "Success!", ACTION_SET_ANALYTICS_COLLECTION_ENABLED);
        } catch (Exception e) {
            handleError(callbackContext, e.getMessage(), ACTION_SET_ANALYTICS_COLLECTION_ENABLED);
        }
    }

    /**
     * Needs no arguments, so no argument check comes before it.
     */
    private void resetAnalyticsData(CallbackContext callbackContext) {
        try {
            firebaseAnalytics.resetAnalyticsData();
            handleSuccess(callbackContext, "Success!", ACTION_RESET_ANALYTICS_DATA);
        } catch (Exception e) {
            handleError(callbackContext, e.getMessage(), ACTION_RESET_ANALYTICS_DATA);
        }
    }

    private void setDefaultEventParameters(CallbackContext callbackContext, JSONArray data) {
        if(data == null || data.length() == 0) {
            handleError(callbackContext, "Invalid request!", ACTION_SET_DEFAULT_EVENT_PARAMETERS);
            return;
        }
        try {
            // Same null handling as logEvent: a first argument that is not an object ends as an
            // error.
            Bundle params = parse(data.optJSONObject(0));
            firebaseAnalytics.setDefaultEventParameters(params);
            handleSuccess(callbackContext, "Success!", ACTION_SET_DEFAULT_EVENT_PARAMETERS);
        } catch (Exception e) {
            handleError(callbackContext, e.getMessage(), ACTION_SET_DEFAULT_EVENT_PARAMETERS);
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so null is stored as JSONObject.NULL to
     * keep the key, e.g. when an exception has no message.
     */
    private void addProperty(JSONObject json, String key, Object value) {
        try {
            if(value == null) {
                json.put(key, JSONObject.NULL);
            } else {
                json.put(key, value);
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Rejects the call with {error: action, message}; message may be JSON null.
     */
    private void handleError(CallbackContext callbackContext, String message, String tag) {
        JSONObject error = new JSONObject();
        addProperty(error, KEY_ERROR, tag);
        addProperty(error, KEY_MESSAGE, message);
        Log.d(TAG, "Error " + tag + ": " + message);
        callbackContext.error(error);
    }

    /**
     * Resolves the call with {success: action, message}.
     */
    private void handleSuccess(CallbackContext callbackContext, String message, String tag) {
        JSONObject success = new JSONObject();
        addProperty(success, KEY_SUCCESS, tag);
        addProperty(success, KEY_MESSAGE, message);
        Log.d(TAG, "Success " + tag + ": " + message);
        callbackContext.success(success);
    }

    /**
     * Copies only String, Integer, Double and Long values into the Bundle, chosen by runtime type;
     * booleans, nested objects, arrays and JSON null are logged and dropped. E.g.
     * {"item":"cup","qty":2,"price":3.5,"gift":true} gives item as a string, qty as an int, price
     * as a double, and no gift.
     */
    private static Bundle parse(JSONObject data) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = data.get(key);
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else {
                Log.d(TAG, "Value for key " + key + " invalid!!");
            }
        }
        return bundle;
    }
}
