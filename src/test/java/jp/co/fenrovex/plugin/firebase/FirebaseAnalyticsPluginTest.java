package jp.co.fenrovex.plugin.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.fenrovex.bsd.iphone.cp.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsPluginTest {

    @Test
    public void eachActionReachesAnalyticsWithItsValues() {
        App app = App.start();
        // The analytics object is a single shared instance, so earlier records are cleared first;
        // this makes the indexes below match the order of the actions.
        List<Object[]> calls = FirebaseAnalytics.getInstance(app.activity).calls;
        calls.clear();
        String[][] actions = {
                {"logEvent", "[\"share\",{\"item\":\"photo\",\"n\":3,\"big\":5000000000,\"ratio\":0.5,\"flag\":true}]"},
                {"setUserId", "[\"u1\"]"},
                {"setUserProperty", "[\"plan\",\"free\"]"},
                {"setUserId", "[null]"},
                {"setUserProperty", "[\"plan\",null]"},
                {"setAnalyticsCollectionEnabled", "[\"false\"]"},
                {"setDefaultEventParameters", "[{\"app\":\"cp\"}]"},
                {"resetAnalyticsData", "[]"}};
        for (String[] a : actions) {
            assertEquals("{\"success\":\"" + a[0] + "\",\"message\":\"Success!\"}", app.call("FirebaseAnalyticsPlugin", a[0], a[1]).message);
        }
        // Record 0 holds the method name, the event name and then the event's Bundle.
        Bundle event = (Bundle) calls.get(0)[2];
        assertEquals("share", calls.get(0)[1]);
        assertEquals("photo", event.getString("item"));
        assertEquals(3, event.getInt("n"));
        assertEquals(5000000000L, event.getLong("big"));
        assertEquals(0.5, event.getDouble("ratio"), 0);
        assertFalse(event.containsKey("flag"));
        // The string "false" must reach setAnalyticsCollectionEnabled, whose parameter is a
        // boolean.
        assertEquals("[setUserId, u1][setUserProperty, plan, free][setAnalyticsCollectionEnabled, false]",
                Arrays.toString(calls.get(1)) + Arrays.toString(calls.get(2)) + Arrays.toString(calls.get(5)));
        // A JSON null must arrive as Java null, not as the text "null".
        assertArrayEquals(new Object[] {"setUserId", null}, calls.get(3));
        assertArrayEquals(new Object[] {"setUserProperty", "plan", null}, calls.get(4));
        assertEquals("cp", ((Bundle) calls.get(6)[1]).getString("app"));
        assertEquals("[resetAnalyticsData]", Arrays.toString(calls.get(7)));
    }

    @Test
    public void emptyArgumentsAreRefused() {
        App app = App.start();
        App.Reply r = app.call("FirebaseAnalyticsPlugin", "setUserId", "[]");
        assertFalse(r.ok());
        assertEquals("{\"error\":\"setUserId\",\"message\":\"Invalid request!\"}", r.message);
    }
}
