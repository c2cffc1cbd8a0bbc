/*
 * Gives JavaScript access to a private SharedPreferences file named "preference" through three
 * actions: store a string, read a value as a long or a string, and remove a key. Each action
 * answers through its callback, and errors are sent as the exception text. execute returns false
 * for any other action name, so Cordova treats that name as unknown.
 */
package jp.co.fenrovex.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

// Manipulate on storage
public class CPappPreferences extends CordovaPlugin {

    private static final String PREF_NAME = "preference";

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if("setPreferences".equals(action)){
            // Arguments are positional: index 0 is the key and index 1 is the value. A missing
            // index throws JSONException out of execute.
            this.setPreferences(data.getString(0),data.getString(1),callbackContext);
            return true;
        }else if("getPreferences".equals(action)){
            // Index 1 names the type to read, either "long" or "string".
            this.getPreferences(data.getString(0),data.getString(1),callbackContext);
            return true;
        }else if("removeItemByKey".equals(action)){
            this.removeItemByKey(data.getString(0),callbackContext);
            return true;
        }else{
            return false;
        }
    }

    // Store key-value pair to storage
    private void setPreferences(String key,String value,CallbackContext callbackContext) {
        String result = "true";
        try {
            SharedPreferences sharedPref = cordova.getActivity().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            // apply writes asynchronously, so success is sent before the value is stored on disk.
            editor.apply();
            callbackContext.success(result);
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    // Get value by given key
    private void getPreferences(String key, String type,CallbackContext callbackContext) {
        try {
            SharedPreferences sharedPref = cordova.getActivity().getApplicationContext().getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
            String result = "";
            if(type.equals("long")) {
                // -1 marks a missing key, so a stored value of -1 is also returned as "".
                long longValue = sharedPref.getLong(key,-1);
                if(longValue != -1) {
                    result = String.valueOf(longValue);
                }
            } else if(type.equals("string")) {
                // setPreferences stores only strings, so a key written by it must be read with
                // type "string". Calling getLong on such a key throws, and the exception text goes
                // to the error callback.
                result =  sharedPref.getString(key,"");
            }
            // Any type other than "long" or "string" returns "".
            callbackContext.success(result);
        } catch(Exception e) {
            callbackContext.error(e.toString());
        }
    }

    // Remove item by given key
    private void removeItemByKey(String key,CallbackContext callbackContext){
        String result = "true";
        try {
            SharedPreferences sharedPref = cordova.getActivity().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(key);
            editor.apply();
            callbackContext.success(result);
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }
}
