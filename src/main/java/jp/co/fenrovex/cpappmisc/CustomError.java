/*
 * Exception that carries the name of the failing method and a message, which toJson turns into an
 * object with "method" and "message" keys.
 */
package jp.co.fenrovex.cpappmisc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom error.
 */
public class CustomError extends Exception {
    private String message;
    private String method;

    /**
     * The message is kept in its own field and not passed to Exception, so getMessage() returns
     * null.
     */
    public CustomError(String method, String message) {
        this.message = message;
        this.method = method;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("method", this.method);
            json.put("message", this.message);
        } catch (JSONException e) {
        }
        return json;
    }
}
