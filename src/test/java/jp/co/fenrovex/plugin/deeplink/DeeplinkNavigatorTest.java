package jp.co.fenrovex.plugin.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import jp.co.fenrovex.bsd.iphone.cp.App;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkNavigatorTest {

    @Test
    public void deepLinksAndPushesReachTheKeptCallback() throws Exception {
        App app = App.start(new Intent(Intent.ACTION_VIEW, Uri.parse("cpapp://open?type=news&ID=7&SPV=3&FromID=mail")));
        String id = app.exec("DeeplinkNavigatorPlugin", "onNotificationOpened", "[]");
        JSONObject cold = new JSONObject(app.await(id, 5000).message);
        // The whole JSON string is compared, so the key order matters: appState, the callback
        // type, then the query parameters in the link's order.
        assertEquals("{\"appState\":0,\"PLUGIN_TYPE_CALLBACK\":\"deep_link\",\"type\":\"news\",\"ID\":\"7\",\"SPV\":\"3\",\"FromID\":\"mail\"}",
                cold.toString());
        // A second await answers empty but kept, so the cold-start link is not sent twice.
        App.Reply none = app.await(id, 5000);
        assertTrue(none.keep && none.message.isEmpty());

        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cpapp://open?ID=8")));
        JSONObject warm = new JSONObject(app.await(id, 5000).message);
        assertEquals(2, warm.getInt("appState"));
        assertEquals("8", warm.getString("ID"));
        // Only the new link's own parameters are sent; the cold-start link's type does not carry
        // over.
        assertFalse(warm.has("type"));

        Intent push = new Intent(app.activity, DeeplinkNavigatorActivity.class).putExtra("ID", "9").putExtra("title", "Hi");
        // setup() takes the activity through create, start and resume, as when the push is opened.
        DeeplinkNavigatorActivity shown = Robolectric.buildActivity(DeeplinkNavigatorActivity.class, push).setup().get();
        App.Reply r = app.await(id, 5000);
        JSONObject payload = new JSONObject(r.message);
        assertTrue(r.keep && shown.isFinishing());
        assertEquals("notification", payload.getString("PLUGIN_TYPE_CALLBACK"));
        assertEquals(1, payload.getInt("appState"));
        assertEquals("9", payload.getString("ID"));
        assertEquals("Hi", payload.getString("title"));
        // Null means the push activity started no other activity.
        assertNull(org.robolectric.Shadows.shadowOf(shown).getNextStartedActivity());

        // A page reload registers again: the push already sent is not replayed.
        id = app.exec("DeeplinkNavigatorPlugin", "onNotificationOpened", "[]");
        r = app.await(id, 5000);
        assertTrue(r.keep && r.message.isEmpty());

        // Back in front after a pause, a push reports the foreground and relaunches nothing.
        app.controller.pause().resume();
        shown = Robolectric.buildActivity(DeeplinkNavigatorActivity.class, push).setup().get();
        assertEquals(1, new JSONObject(app.await(id, 5000).message).getInt("appState"));
        assertNull(org.robolectric.Shadows.shadowOf(shown).getNextStartedActivity());
    }

    @Test
    public void activeTimeAddsUpAcrossSessions() throws Exception {
        // Taken before the app starts, so the measured session can never exceed the time elapsed
        // since t0.
        long t0 = System.currentTimeMillis();
        App app = App.start();
        // 119990 plus a session of at least 20 ms gives at least 120010 ms, which is two whole
        // minutes; the test expects 2 for KEY_TOTAL_ACTIVE_MINUTE.
        app.activity.getSharedPreferences("preference", 0).edit().putLong("KEY_COUNTING_TIME", 119990).commit();
        Thread.sleep(20);
        // Pausing and stopping ends the session, whose length is then added to KEY_COUNTING_TIME.
        app.controller.pause().stop();
        long session = Long.parseLong(app.call("CPappPreferences", "getPreferences", "[\"KEY_COUNTING_TIME\",\"long\"]").message) - 119990;
        assertTrue(session + " ms", session >= 20 && session <= System.currentTimeMillis() - t0);
        assertEquals("2", app.call("CPappPreferences", "getPreferences", "[\"KEY_TOTAL_ACTIVE_MINUTE\",\"long\"]").message);

        App.Reply r = app.call("DeeplinkNavigatorPlugin", "register", "[]");
        // register is not one of the plugin's actions, so the call fails with "Method not found".
        assertTrue(!r.ok() && "Method not found".equals(r.message));
    }
}
