/*
 * Stand-in for the account service's sign-in page (an outside sign-in service): given the URL the
 * app opened, it answers the redirect the page gives once the user has signed in, an unsigned
 * id token carrying the user's sub and the request's nonce.
 */
package fakesignin;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SignInPage {

    private SignInPage() {
    }

    /**
     * The redirect for a sign-in request URL, signed in as the user sub:
     * redirect_uri#id_token=&lt;JWT&gt;&amp;access_token=&lt;token&gt;, or null if the URL asks no sign-in.
     */
    public static String redirect(String url, String sub) throws JSONException {
        Map<String, String> params = new HashMap<>();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!params.containsKey("redirect_uri") || !params.containsKey("nonce")) {
            return null;
        }
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject payload = new JSONObject().put("sub", sub).put("nonce", params.get("nonce"));
        String idToken = part(header) + "." + part(payload) + ".";
        return params.get("redirect_uri") + "#id_token=" + idToken + "&access_token=" + UUID.randomUUID();
    }

    private static String part(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
