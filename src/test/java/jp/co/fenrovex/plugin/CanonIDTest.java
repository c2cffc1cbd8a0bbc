package jp.co.fenrovex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import fakesignin.SignInPage;
import jp.co.fenrovex.bsd.iphone.cp.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CanonIDTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so each test starts with its own
     * App.
     */
    private final App app = App.start();

    /** The URL of the tab the app has just opened. */
    private String openedUrl() {
        // Each call consumes one started activity; if nothing was started, the intent is null and
        // getAction throws.
        Intent tab = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        return tab.getDataString();
    }

    /** The browser hands the app the given redirect, as the system delivers it. */
    private App.Reply redirect(String id, String uri) {
        // The redirect arrives through newIntent between pause and resume, as it does when the
        // browser hands control back to the app.
        app.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).resume();
        return app.await(id, 5000);
    }

    @Test
    public void signInAnswersTheSubOfAValidToken() throws Exception {
        String id = app.exec("CanonID", "openWebViewCanonID", "[]");
        String url = openedUrl();
        assertTrue(url, url.startsWith("https://id.example/canonid/#/login?&client_id="));
        assertTrue(url, url.contains("&redirect_uri=cpapp%3A%2F%2Fauthen&ui_language=en-GB&nonce="));
        assertEquals("user-42", redirect(id, SignInPage.redirect(url, "user-42")).message);

        id = app.exec("CanonID", "openWebViewCanonID", "[]");
        // This redirect is built from the first URL and so carries that URL's nonce, while the new
        // sign-in opened a fresh URL; the call must therefore answer "NULL".
        String stale = SignInPage.redirect(url, "user-42");
        // The new tab is consumed only so it does not linger; its URL is not used.
        openedUrl();
        assertEquals("NULL", redirect(id, stale).message);

        id = app.exec("CanonID", "confirmAccount", "[]");
        assertEquals("user-7", redirect(id, SignInPage.redirect(openedUrl(), "user-7")).message);
    }

    @Test
    public void pagesAnswerTheirReturn() {
        String id = app.exec("CanonID", "openWebViewCanonID", "[]");
        openedUrl();
        // A pause and resume without a redirect stands for the tab being closed, and the call
        // fails with the message "close".
        app.controller.pause().resume();
        App.Reply r = app.await(id, 5000);
        assertTrue(!r.ok() && "close".equals(r.message));

        id = app.exec("CanonID", "logout", "[]");
        assertEquals("https://id.example/canonid/account/fe/authn/client-logout?redirect_url=cpapp%3A%2F%2Flogout", openedUrl());
        assertEquals("true", redirect(id, "cpapp://logout").message);

        id = app.exec("CanonID", "openPageCanonID", "[]");
        assertEquals("https://id.example", openedUrl());
        assertTrue(redirect(id, "cpapp://home").ok());
    }

    @Test
    public void forceCloseBringsTheAppBack() {
        assertTrue(app.call("CanonID", "forceCloseAuthenticationSession", "[]").ok());
        Intent launch = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(app.activity.getComponentName(), launch.getComponent());
        // assertEquals demands exactly FLAG_ACTIVITY_SINGLE_TOP, with no other flags set.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());
    }

    @Test
    public void getCidAnswersTheAdvertisingId() {
        App.Reply r = app.call("CanonID", "getCid", "[]");
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app.activity).getId(), r.message);
    }

    @Test
    public void uiLanguageFollowsTheTable() {
        Locale before = Locale.getDefault();
        try {
            // Each row holds language, country and expected UI language: de-DE stays de-DE, Hong
            // Kong Chinese gives zh-TW, and Arabic in Egypt gives en-GB.
            String[][] cases = {{"de", "DE", "de-DE"}, {"zh", "HK", "zh-TW"}, {"ar", "EG", "en-GB"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                assertEquals(c[2], app.call("CanonID", "getUiLanguage", "[]").message);
            }
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even after a failed
            // assertion.
            Locale.setDefault(before);
        }
    }

    @Test
    public void locationPermissionAnswersOnTheInitCallback() {
        // The callback from initLocationPermission is kept: it answers false at once, then answers
        // again after each permission result.
        String init = app.exec("CanonID", "initLocationPermission", "[]");
        App.Reply r = app.await(init, 5000);
        assertTrue(r.keep && "false".equals(r.message));

        for (boolean grant : new boolean[] {false, true}) {
            assertTrue(app.call("CanonID", "showLocationAuthPopup", "[]").ok());
            ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
            if (grant) {
                // Granting on the application before the result is delivered lets any permission
                // check made at that point see the grant.
                shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            r = app.await(init, 5000);
            assertTrue(r.keep && String.valueOf(grant).equals(r.message));
        }
        // Once the permission is granted, a new call answers "true" directly.
        assertEquals("true", app.call("CanonID", "initLocationPermission", "[]").message);
    }
}
