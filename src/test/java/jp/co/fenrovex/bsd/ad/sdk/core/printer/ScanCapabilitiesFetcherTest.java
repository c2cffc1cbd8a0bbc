/*
 * Checks ScanCapabilitiesFetcher against a FakePrinter's scanner port over BJNP and CHMP. A fetch
 * sends ModeShift, then GETSTATUS, repeating GETSTATUS while the scanner gets ready. It yields 0
 * with the scanner type, or a negative code with type -1 when the scanner is busy, in error,
 * refused or unreachable. Models in a built-in list get their type without any command. Each test
 * gets a new fake, and the shared read timeout is lowered to 500 ms and put back afterwards.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fakeprinter.FakePrinter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanCapabilitiesFetcherTest {

    private static final int[] PROTOCOLS = {ProtocolType.BJNP, ProtocolType.CHMP};

    private FakePrinter printer;
    /**
     * Read when the test object is built, before setUp lowers it, so that tearDown can restore the
     * original value.
     */
    private final int readTimeout = CoreSpec.sReadTimeout;

    @Before
    public void setUp() throws Exception {
        printer = new FakePrinter().start();
        CoreSpec.sBjnpPrinterPort = printer.bjnpPort();
        CoreSpec.sBjnpScannerPort = printer.scannerPort();
        CoreSpec.sChmpPort = printer.chmpPort();
        CoreSpec.sReadTimeout = 500;
    }

    @After
    public void tearDown() {
        printer.stop();
        CoreSpec.sReadTimeout = readTimeout;
    }

    /** @return the fetch's result and then the scanner type */
    private static List<Integer> fetch(int protocol, String model) {
        ScanCapabilitiesFetcher fetcher = new ScanCapabilitiesFetcher(protocol, "127.0.0.1", model);
        List<Integer> result = new ArrayList<>();
        // The same argument 32 is used in every case, and the type is read from the same fetcher
        // after the fetch.
        result.add(fetcher.fetchCapability(32));
        result.add(fetcher.getScannerType());
        return result;
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (FakePrinter.Command c : printer.received()) {
            names.add(c.name);
        }
        return names.toString();
    }

    @Test
    public void fetchesTheScannerTypeOverBjnpAndChmp() {
        for (int protocol : PROTOCOLS) {
            for (int type = 1; type <= 3; type++) {
                // Types 1 to 3 each come back unchanged, with result 0.
                printer.setScanner(type);
                assertEquals(List.of(0, type), fetch(protocol, "G7000 series"));
            }
        }
        // Two protocols times three types make six fetches, each sending one ModeShift and one
        // GETSTATUS.
        assertEquals("[" + String.join(", ", Collections.nCopies(6, "ModeShift, GETSTATUS")) + "]", names());
        FakePrinter.Command modeShift = printer.received().get(0);
        // The jobID sent with ModeShift is a single space.
        assertEquals("{serviceType=2, ijMode=1, jobID= }", modeShift.params.toString());
    }

    @Test
    public void aModelInTheBuiltInListIsNotAsked() {
        // These three models never reach the fake, yet map to types 3, 2 and 1.
        assertEquals(List.of(0, 3), fetch(ProtocolType.BJNP, "MX870 series"));
        assertEquals(List.of(0, 2), fetch(ProtocolType.BJNP, "MX340 series"));
        assertEquals(List.of(0, 1), fetch(ProtocolType.BJNP, "MP495 series"));
        assertTrue(printer.received().isEmpty());
    }

    @Test
    public void aPrinterWithoutScannerGivesZero() {
        for (int protocol : PROTOCOLS) {
            // Without a setScanner call the fake has no scanner: the result is 0 with type 0, and
            // the fake logs no commands.
            assertEquals(List.of(0, 0), fetch(protocol, "G7000 series"));
        }
        assertTrue(printer.received().isEmpty());
    }

    @Test
    public void aBusyOrFailingScannerGivesItsErrorCode() {
        printer.setScanner(2);
        // getting ready twice, then ready: three status requests
        printer.setScannerBusy(2, 2);
        // The wait still ends in success, with type 2.
        assertEquals(List.of(0, 2), fetch(ProtocolType.BJNP, "G7000 series"));
        assertEquals("[ModeShift, GETSTATUS, GETSTATUS, GETSTATUS]", names());
        // another computer scans for longer: given up after three requests
        printer.setScannerBusy(1, 3);
        // The log keeps growing across fetches. A null model is not in the built-in list, so the
        // fake is asked: a three-request busy state gives -2, setScannerBusy(3, 1) gives -4, and
        // the type is -1 in both.
        assertEquals(List.of(-2, -1), fetch(ProtocolType.CHMP, null));
        printer.setScannerBusy(3, 1);
        assertEquals(List.of(-4, -1), fetch(ProtocolType.BJNP, null));

        printer.setScannerError("busy");
        // An error report leads to GETERROR after GETSTATUS, and the message decides the code:
        // "busy" gives -4 and "jammed" gives -2.
        assertEquals(List.of(-4, -1), fetch(ProtocolType.CHMP, null));
        printer.setScannerError("jammed");
        assertEquals(List.of(-2, -1), fetch(ProtocolType.BJNP, null));
        assertTrue(names().endsWith("ModeShift, GETSTATUS, GETERROR]"));

        printer.refuse("ModeShift");
        // A refused ModeShift gives -5, and a stopped fake gives -1.
        assertEquals(List.of(-5, -1), fetch(ProtocolType.CHMP, null));
        printer.stop();
        assertEquals(List.of(-1, -1), fetch(ProtocolType.CHMP, null));
    }
}
