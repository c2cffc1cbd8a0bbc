/*
 * Reads id_token and access_token from the redirect URI's fragment and decodes each of the token's
 * three dot-separated parts as JSON. The getters read claims from the decoded payload and return
 * "invalid" when a claim cannot be read. getUuid returns the "sub" claim only when the token's
 * nonce equals the nonce passed to the constructor. Errors in the constructor are printed and
 * leave the remaining fields unset.
 */
package jp.co.fenrovex.plugin;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

// Optional verify the access token response
public class CIDResponse {
    private JSONObject header, payload, signature;
    private String nonce = "";
    private String access_token = "";

    public CIDResponse(Uri uri, String nonce) {
        try {
            String fragment = uri.getFragment();
            this.nonce = nonce;

            // The fragment has query-string form "a=1&b=2", so putting a dummy URL in front lets
            // getQueryParameter parse it.
            Uri fakeUri = Uri.parse("http://test.com?" + fragment);
            String idToken = fakeUri.getQueryParameter("id_token");
            // Stays null when the fragment has no access_token parameter.
            this.access_token = fakeUri.getQueryParameter("access_token");

            this.header = getJWSPart(idToken, 0);
            this.payload = getJWSPart(idToken, 1);
            this.signature = getJWSPart(idToken, 2);
        } catch (Exception e) {
            System.err.print(e.getMessage());
        }
    }

    private JSONObject getJWSPart(String idToken, int part) {
        // Split the ID token into its parts
        String[] tokenParts = idToken.split("\\.");
        // A part index past the end of the split token throws; the constructor catches it.
        String decoded = new String(Base64.decode(tokenParts[part], Base64.URL_SAFE));
        // Returned as null when the decoded text is not a JSON object.
        JSONObject json = null;

        try {
            json = new JSONObject(decoded);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return json;
    }

    public String getUuid() {
        String sub = "invalid";

        try {
            // If the nonce claim differs from the expected nonce, or the payload is missing, sub
            // stays "invalid".
            if (this.getNonce().equals(this.nonce)) {
                sub = this.payload.getString("sub");
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return sub;
    }

    public String getIssuer() {
        String iss = "invalid";

        try {
            iss = this.payload.getString("iss");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return iss;
    }

    public String getClientId() {
        String clientId = "invalid";

        try {
            clientId = this.payload.getString("aud");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return clientId;
    }

    public String getNonce() {
        String nonce = "invalid";

        try {
            nonce = this.payload.getString("nonce");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return nonce;
    }

    public String getAccessToken() {
        return this.access_token;
    }
}
