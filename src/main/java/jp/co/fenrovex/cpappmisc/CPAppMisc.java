/*
 * Cordova plugin entry point that sends each JavaScript action name to a handler. Downloads go to
 * a new FileTransfer, the locale and language queries go to a new Globalization built on the
 * callback, and the build time is answered directly from BuildConfig.
 */
package jp.co.fenrovex.cpappmisc;

import jp.co.fenrovex.bsd.iphone.cp.BuildConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin providing locale, build time and file download actions.
 */
public class CPAppMisc extends CordovaPlugin {

    private static final String DOWNLOAD_FILE = "downloadFile";
    private static final String GET_CURRENT_LOCALE_NAME = "getLocaleName";
	private static final String GET_PREFERRED_LANGUAGE = "getPreferredLanguage";
	private static final String GET_TIME_BUILD = "getTimeBuild";


    /**
     * Returns true once a known action has been handed off and false for an unknown one. A
     * JSONException raised while reading args sends a JSON_EXCEPTION result and also returns
     * false. downloadFile reads args 3 and 4 itself, so a download call needs at least four
     * arguments.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try{
        	switch (action) {
 				case DOWNLOAD_FILE:
					String source = args.getString(0);
					String target = args.getString(1);

 					FileTransfer fileTransfer = new FileTransfer(cordova, webView, callbackContext);
 					fileTransfer.downloadFile(source, target, args);

 					break;
        		case GET_CURRENT_LOCALE_NAME:

        			Globalization globalization = new Globalization(callbackContext);
        			globalization.getLocaleName();

        			break;
 				case GET_PREFERRED_LANGUAGE:

 					Globalization globalizationL = new Globalization(callbackContext);
 					globalizationL.getPreferredLanguage();

 					break;
				case GET_TIME_BUILD:

					// The long build timestamp is sent as a float result.
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (float) BuildConfig.TIMESTAMP));

					break;
 				default:
					return false;
			}
			return true;
        } catch ( JSONException e){
        	callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        return false;
    }
}
