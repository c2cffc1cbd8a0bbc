/*
 * Checks that LfSettingUtil converts between setting ids and the labels shown to the user, in both
 * directions, for each setting type. The int argument picks the type: 0 size, 2 border, 3 color, 9
 * input bin. The boolean argument changes which pseudo sizes are present.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LfSettingUtilTest {

    @Test
    public void labelToIdAndBack() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Label to id with true and back with false give A2 and 102 either way.
        assertEquals(102, LfSettingUtil.convertUistring2Clssid(c, 0, "A2", true));
        assertEquals("A2", LfSettingUtil.convertClssid2Uistring(c, 0, 102, false));
        // the pseudo sizes lead the size lists; "actual size" only where it is not roll fit
        assertEquals(61438, LfSettingUtil.convertUistring2Clssid(c, 0, "Fit roll paper width", true));
        assertEquals(61439, LfSettingUtil.convertUistring2Clssid(c, 0, "Actual size", false));
        // With true, "Actual size" is not in the list, so the conversion returns 0.
        assertEquals(0, LfSettingUtil.convertUistring2Clssid(c, 0, "Actual size", true));
        assertEquals("Roll 2", LfSettingUtil.convertClssid2Uistring(c, 9, 40, true));
        assertEquals("Borderless", LfSettingUtil.convertClssid2Uistring(c, 2, 2, true));
        assertEquals(2, LfSettingUtil.convertUistring2Clssid(c, 3, "Monochrome", true));
        // An id that the bin list doesn't contain gives null, not an exception.
        assertNull(LfSettingUtil.convertClssid2Uistring(c, 9, 5, true));
    }

    @Test(expected = Exception.class)
    public void unknownSettingTypeThrows() throws Exception {
        // Type 4 is not one of the handled types, so any exception passes the test.
        LfSettingUtil.convertClssid2Uistring(RuntimeEnvironment.getApplication(), 4, 1, true);
    }
}
