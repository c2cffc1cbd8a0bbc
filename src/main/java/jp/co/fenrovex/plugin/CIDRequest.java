/*
 * Builds the sign-in and logout URLs that the plugin opens in a custom tab. getRequest first
 * refreshes the UI language from the device locale and makes a new random nonce, then appends the
 * client parameters to the login endpoint. Every non-final field is static, so all instances share
 * one language map, one uiLanguage and one nonce. The value getNonce returns is the one made by
 * the latest getRequest call on any instance.
 */
package jp.co.fenrovex.plugin;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Create authorization request
public class CIDRequest {
    private static final int HTTP_STATUS_OK = 200;
    private static final int NONCE_BYTES = 32;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String endpoint = "https://id.example";
    private static String clientId = "YOUR_CLIENT_ID";
    /**
     * Scope and response type are stored already percent-encoded, with spaces as %20, because
     * appendRequest inserts values without encoding them.
     */
    private static String scope = "openid%20profile";
    private static String responseType = "id_token%20token";
    private static String redirectUri = "cpapp://authen";
    private static String REDIRECT_LOGOUT_URI = "cpapp://logout";
    private static String uiLanguage = "";
    /**
     * Filled by the constructor; because the map is static, each new instance puts the same
     * entries into it again.
     */
    private static Map<String, String> langs = new HashMap<String, String>();
    /**
     * Set only by createNonce, so it stays empty until getRequest has run at least once.
     */
    private static String nonce = "";
    private static String mobileOptimization = "&mm=1&hh=1&hf=1&hc=1&rd=1";
    private static String logoutEndpoint = "https://id.example/canonid/account/fe/authn/client-logout?redirect_url=";

    /**
     * Maps a device language code to the tag sent as ui_language. Several codes share one tag:
     * "id" and "in" both give "id-ID", and "no", "nb" and "nn" all give "no-NO".
     */
    public CIDRequest() {
        langs.put("id", "id-ID");
        langs.put("in", "id-ID");
        langs.put("cs", "cs-CZ");
        langs.put("da", "da-DK");
        langs.put("de", "de-DE");
        langs.put("el", "el-GR");
        langs.put("en", "en-GB");
        langs.put("es", "es-ES");
        langs.put("fr", "fr-FR");
        langs.put("it", "it-IT");
        langs.put("hu", "hu-HU");
        langs.put("nl", "nl-NL");
        langs.put("no", "no-NO");
        langs.put("nb", "no-NO");
        langs.put("nn", "no-NO");
        langs.put("pl", "pl-PL");
        langs.put("pt", "pt-PT");
        langs.put("ru", "ru-RU");
        langs.put("sk", "sk-SK");
        langs.put("fi", "fi-FI");
        langs.put("sv", "sv-SE");
        langs.put("vi", "vi-VN");
        langs.put("tr", "tr-TR");
        langs.put("th", "th-TH");
        langs.put("ja", "ja-JP");
        langs.put("zh", "zh-CN");
        langs.put("ko", "ko-KR");
    }

    public String getRequest() {
        // Parameters follow a '#' fragment and each gets a leading '&' from appendRequest, so the
        // URL reads "...login?&client_id=...".
        String request = endpoint + "/canonid/#/login?";
        String encodedRedirectUri = "";

        // Both calls must run before the parameters are appended, since they refill the static
        // uiLanguage and nonce that are read below.
        this.createUiLanguage();
        this.createNonce();

        try {
            // Only the redirect URI is encoded here; if encoding throws, the message is printed
            // and redirect_uri is sent empty.
            encodedRedirectUri = URLEncoder.encode(redirectUri, "UTF-8");
        } catch (Exception e) {
            System.err.print(e.getMessage());
        }

        request += appendRequest("client_id", clientId);
        request += appendRequest("scope", scope);
        request += appendRequest("response_type", responseType);
        request += appendRequest("redirect_uri", encodedRedirectUri);
        request += appendRequest("ui_language", uiLanguage);
        request += appendRequest("nonce", nonce);
        // Appended as is, because the string already starts with '&'.
        request += mobileOptimization;

        return request;
    }

    public String makeLogoutUrl() {
        String logoutRequest = "";
        try {
            String encodedLogoutRedirect = URLEncoder.encode(REDIRECT_LOGOUT_URI, "UTF-8");
            logoutRequest = logoutEndpoint + encodedLogoutRedirect;
        } catch (Exception e) {
            System.err.print("[CanonID]: " + e.getMessage());
        }

        return logoutRequest;
    }

    private String appendRequest(String key, String value) {
        // Does no encoding, so callers must pass values that are already URL-safe.
        return "&" + key + "=" + value;
    }

    private void createNonce() {
        try {
            // 32 random bytes give 43 Base64 characters without padding. URL_SAFE uses '-' and
            // '_', which the later URLEncoder pass leaves unchanged.
            byte[] nonceBytes = new byte[NONCE_BYTES];
            RANDOM.nextBytes(nonceBytes);
            nonce = URLEncoder.encode(Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
        } catch (Exception e) {
            // On failure nonce keeps its previous value, which may be empty.
            System.err.print(e.getMessage());
        }
    }

    public void createUiLanguage() {
        Locale current = Locale.getDefault();
        String langCode = current.getLanguage();
        String country = current.getCountry();
        // Any language not in the map falls back to "en-GB"; for example "ar" gives "en-GB".
        CIDRequest.uiLanguage = langs.containsKey(langCode) ? langs.get(langCode) : langs.get("en");

        // Chinese in Macau, Hong Kong and Taiwan uses traditional Chinese
        if ("zh".equals(langCode) && ("MO".equals(country) || "HK".equals(country) || "TW".equals(country))) {
            // Overrides the "zh-CN" chosen above: locale zh_HK gives "zh-TW", while zh_SG stays
            // "zh-CN".
            CIDRequest.uiLanguage = "zh-TW";
        }
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getNonce() {
        return nonce;
    }

    public String getUiLanguage() {
        return uiLanguage;
    }
}
