/*
 * Checks how ProtocolType reads a device ID string of key:value; fields. A CMD list that names
 * CHMP, even after a space, selects protocol set 2, with SNMP for searching and CHMP for status.
 * Other lists select set 1, with BJNP for both.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTypeTest {

    @Test
    public void searchingAndStatusProtocolOfEachSet() {
        String set1 = "MFG:Fenrovex;CMD:BJL,BJRaster3;MDL:Model 1;";
        String set2 = "MFG:Fenrovex;CMD:BJL, CHMP;MDL:Model 2;";
        assertEquals(1, ProtocolType.getProtocolSet(set1));
        assertEquals(ProtocolType.BJNP, ProtocolType.getProtocolSearching(set1));
        assertEquals(ProtocolType.BJNP, ProtocolType.getProtocolGettingStatus(set1));
        assertEquals(2, ProtocolType.getProtocolSet(set2));
        assertEquals(ProtocolType.SNMP, ProtocolType.getProtocolSearching(set2));
        assertEquals(ProtocolType.CHMP, ProtocolType.getProtocolGettingStatus(set2));
    }

    @Test
    public void aDeviceIdWithoutCommandSetsFallsBackToSet1() {
        // Without a CMD field the set is 1, and a null ID gives BJNP for status.
        assertEquals(1, ProtocolType.getProtocolSet("MFG:Fenrovex;MDL:Model 3;"));
        assertEquals(ProtocolType.BJNP, ProtocolType.getProtocolGettingStatus(null));
    }
}
