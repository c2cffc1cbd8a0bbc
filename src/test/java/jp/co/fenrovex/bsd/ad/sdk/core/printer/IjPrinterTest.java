package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fakeprinter.FakePrinter;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IjPrinterTest {

    /**
     * A distinct MAC per printer keeps the saved entries apart, since PrinterManager looks
     * printers up by that string.
     */
    private static IjCsPrinter printer(String mac, int protocol) {
        IjCsPrinter p = new IjCsPrinter();
        p.setMacAddress(mac);
        p.setIpAddress("127.0.0.1");
        p.setProtocolGettingStatus(protocol);
        return p;
    }

    @Test
    public void fetchCapabilitiesOverBjnpAndChmp() throws Exception {
        FakePrinter fake = new FakePrinter().start();
        CoreSpec.sBjnpPrinterPort = fake.bjnpPort();
        CoreSpec.sChmpPort = fake.chmpPort();
        PrinterManager manager = new PrinterManager(RuntimeEnvironment.getApplication());
        try {
            for (int protocol : new int[] {ProtocolType.BJNP, ProtocolType.CHMP}) {
                IjCsPrinter p = printer("P" + protocol, protocol);
                // Before any fetch there is nothing to apply, so this gives -1.
                assertEquals(-1, p.applyDefaultFunctionSettings());
                assertEquals(0, p.fetchCapabilities(true));
                manager.savePrinter(p);

                // The values below come from the stored copy, not from p, so they show that the
                // capabilities were saved along with the printer.
                IjCsPrinter back = (IjCsPrinter) manager.getPrinter("P" + protocol);
                assertArrayEquals(new int[] {4, 5}, back.getCapPrint().availableSizeSettings);
                assertEquals(27, back.getCapPrint().mediainfo[1].mediaID);
                assertEquals(39, back.getCapPrint().inputbininfo[0].getInputbinid());
                assertEquals("1", back.getCapDevice().pdrID);
                assertEquals(4, back.getConfPrint().papersize);
                assertEquals(1, back.getConfDevice().pli_agreement);

                // On the reloaded printer the defaults apply, and the image settings take the
                // paper size 4 that the fake reports.
                assertEquals(0, back.applyDefaultFunctionSettings());
                assertEquals(4, back.getImgPrintSettings().getSize());
                assertEquals(1, back.getDocPrintSettings().getMedia());
            }
            IjCsPrinter unsaved = printer("U", ProtocolType.BJNP);
            // With false the fetch still fills the in-memory printer, but the saved copy comes
            // back with no print configuration.
            assertEquals(0, unsaved.fetchCapabilities(false));
            manager.savePrinter(unsaved);
            assertEquals(4, unsaved.getConfPrint().papersize);
            assertNull(((IjPrinter) manager.getPrinter("U")).getConfPrint());
        } finally {
            fake.stop();
        }
    }

    @Test
    public void unreachablePrinterGivesMinusOne() throws Exception {
        FakePrinter fake = new FakePrinter().start();
        CoreSpec.sBjnpPrinterPort = fake.bjnpPort();
        // Starting and then stopping the fake leaves a port that nothing listens on, so the fetch
        // fails with -1.
        fake.stop();
        assertEquals(-1, printer("X", ProtocolType.BJNP).fetchCapabilities(true));
    }
}
