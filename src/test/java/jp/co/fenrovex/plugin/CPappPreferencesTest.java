/*
 * Checks CPappPreferences through App.call. A string set under a key reads back, and after removal
 * it reads as an empty string. A read by type "long" answers a long, an empty string for a missing
 * key, and a failure naming ClassCastException for a value that was stored as a string.
 */
package jp.co.fenrovex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.fenrovex.bsd.iphone.cp.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPappPreferencesTest {

    @Test
    public void setGetAndRemove() {
        App app = App.start();
        assertEquals("true", app.call("CPappPreferences", "setPreferences", "[\"name\",\"Ann\"]").message);
        assertEquals("Ann", app.call("CPappPreferences", "getPreferences", "[\"name\",\"string\"]").message);
        assertEquals("true", app.call("CPappPreferences", "removeItemByKey", "[\"name\"]").message);
        assertEquals("", app.call("CPappPreferences", "getPreferences", "[\"name\",\"string\"]").message);
    }

    @Test
    public void longReadsLongsAndRefusesStrings() {
        App app = App.start();
        // The long is written straight into the file named "preference", and the plugin then reads
        // it back from there.
        app.activity.getSharedPreferences("preference", 0).edit().putLong("KEY_COUNTING_TIME", 42L).commit();
        assertEquals("42", app.call("CPappPreferences", "getPreferences", "[\"KEY_COUNTING_TIME\",\"long\"]").message);
        assertEquals("", app.call("CPappPreferences", "getPreferences", "[\"missing\",\"long\"]").message);
        app.call("CPappPreferences", "setPreferences", "[\"text\",\"5\"]");
        App.Reply r = app.call("CPappPreferences", "getPreferences", "[\"text\",\"long\"]");
        assertTrue(!r.ok() && r.message.contains("ClassCastException"));
    }
}
