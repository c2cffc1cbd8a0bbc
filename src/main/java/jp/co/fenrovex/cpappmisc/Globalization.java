/*
 * Both public queries go through answer, so they reply with the same tag. Only the method name put
 * into CustomError on failure differs.
 */
package jp.co.fenrovex.cpappmisc;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Answers the locale questions of CPAppMisc with the current locale's BCP-47 tag, as {value: tag}.
 */
public class Globalization {

    private final CallbackContext callbackContext;

    public Globalization(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void getLocaleName() {
        answer("getLocaleName");
    }

    public void getPreferredLanguage() {
        answer("getPreferredLanguage");
    }

    private void answer(String method) {
        try {
            JSONObject result = new JSONObject();
            // Locale.getDefault() is read on every call, so a locale change made since the last
            // query appears in the next reply.
            result.put("value", Locale.getDefault().toLanguageTag());
            callbackContext.success(result);
        } catch (Exception e) {
            callbackContext.error(new CustomError(method, e.getMessage()).toJson());
        }
    }
}
