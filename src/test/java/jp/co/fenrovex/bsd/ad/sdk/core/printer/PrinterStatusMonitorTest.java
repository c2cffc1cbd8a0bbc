/*
 * Checks PrinterStatusMonitor against a FakePrinter over BJNP and CHMP. getStatus maps the fake's
 * raw status and detail codes to PrinterStatus values and reads ink and battery data. shutdown,
 * resumeError and reset return 0 on success and -1 on a refusal or a lost connection. Each test
 * starts its own fake and points CoreSpec's static ports at it; tests that need no printer, or one
 * that drops connections, repoint the ports themselves. The fake keeps a log of received commands,
 * which names() prints in order.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fakeprinter.FakePrinter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterStatusMonitorTest {

    private static final String IP = "127.0.0.1";

    private FakePrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new FakePrinter().start();
        CoreSpec.sBjnpPrinterPort = printer.bjnpPort();
        CoreSpec.sChmpPort = printer.chmpPort();
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    private static PrinterStatusMonitor monitor(int protocol) {
        // The first two constructor arguments are null and 0 in every test; only the protocol
        // varies.
        return new PrinterStatusMonitor(null, 0, IP, protocol);
    }

    @Test
    public void getStatusOverBjnpAndChmp() {
        // Raw status 4 with detail 2 becomes status 5 with detail 3, the same as the {4, 2, 5, 3}
        // row of the mapping table.
        printer.setStatus(4, 2, "1300");
        printer.addInk("BK", 1, 0, 80, 1);
        printer.addInk("CL", 2, 1, 10, 2);
        printer.setBattery(3, 1, 2);
        // Both protocols read the same fake state and must give identical results.
        for (int protocol : new int[] {ProtocolType.BJNP, ProtocolType.CHMP}) {
            PrinterStatus status = monitor(protocol).getStatus();
            assertEquals(5, status.getStatus());
            assertEquals(3, status.getDetail());
            assertEquals("1300", status.getErrorCode());
            CLSSInkInfo[] inks = status.getInkInfo();
            assertEquals(2, inks.length);
            assertEquals("CL", inks[1].model);
            assertEquals(2, inks[1].color);
            assertEquals(1, inks[1].inkstatus);
            assertEquals(10, inks[1].level);
            assertEquals(2, inks[1].order);
            assertEquals(3, status.getBatteryInfo().level);
            assertArrayEquals(new int[] {1, 2}, status.getBatteryInfo().status);
        }
        // The first logged command is the BJNP request, because BJNP runs first in the loop.
        FakePrinter.Command command = printer.received().get(0);
        assertEquals("GetStatus", command.name);
        assertEquals("00000002", command.params.get("jobID"));
        assertEquals("0", command.params.get("serviceType"));
    }

    /** status, detail -> status, detail of PrinterStatus (0: none) */
    @Test
    public void statusAndDetailMapping() {
        // Each row is raw status, raw detail, expected status, expected detail. The result depends
        // on both codes: raw 3 gives status 2 with detail 65535, but status 4 with details 1, 3 or
        // 6. Raw 4 gives status 5 with details 2 and 7, but 4 with details 4 and 5. Raw 65535 with
        // 65535 passes through as status 65535.
        int[][] cases = {
            {1, 65535, 1, 0}, {2, 65535, 2, 0}, {6, 65535, 3, 0}, {65535, 65535, 65535, 0}, {9, 1, 6, 0},
            {3, 1, 4, 7}, {4, 2, 5, 3}, {3, 3, 4, 4}, {4, 4, 4, 2}, {3, 6, 4, 1}, {4, 7, 5, 5},
            {3, 65535, 2, 0}, {4, 5, 4, 7}, {5, 3, 4, 1},
        };
        PrinterStatusMonitor monitor = monitor(ProtocolType.BJNP);
        for (int[] c : cases) {
            // A null error code, with no inks or battery in the fake, yields null ink and battery
            // info.
            printer.setStatus(c[0], c[1], null);
            PrinterStatus status = monitor.getStatus();
            String name = c[0] + "/" + c[1];
            assertEquals(name, c[2], status.getStatus());
            assertEquals(name, c[3], status.getDetail());
            assertNull(name, status.getInkInfo());
            assertNull(name, status.getBatteryInfo());
        }
    }

    @Test
    public void aPrinterThatDoesNotAnswerIsOffline() throws Exception {
        printer.stop();
        // Binding port 0 and closing it at once gives a port that is free at that moment, so
        // nothing answers on it.
        try (ServerSocket free = new ServerSocket(0)) {
            CoreSpec.sBjnpPrinterPort = free.getLocalPort();
            CoreSpec.sChmpPort = free.getLocalPort();
        }
        for (int protocol : new int[] {ProtocolType.BJNP, ProtocolType.CHMP}) {
            PrinterStatus status = monitor(protocol).getStatus();
            // A printer that does not answer is reported as status 4 with detail 1 rather than as
            // null.
            assertEquals(4, status.getStatus());
            assertEquals(1, status.getDetail());
        }
    }

    @Test
    public void aConnectionThatDropsGivesNoStatusAndFailsTheCommands() throws Exception {
        try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getByName(IP))) {
            // Accepts and closes each connection; closing the server socket at the end of the try
            // makes accept throw, which ends the thread.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = dropping.accept();
                        s.close();
                    }
                } catch (Exception ignored) {
                }
            });
            t.start();
            CoreSpec.sBjnpPrinterPort = dropping.getLocalPort();
            PrinterStatusMonitor monitor = monitor(ProtocolType.BJNP);
            // A connection that opens but then closes gives a null status, unlike the offline
            // case, and both commands give -1.
            assertNull(monitor.getStatus());
            assertEquals(-1, monitor.shutdown());
            assertEquals(-1, monitor.resumeError());
        }
    }

    @Test
    public void shutdownResumeErrorAndReset() {
        PrinterStatusMonitor monitor = monitor(ProtocolType.BJNP);
        assertEquals(0, monitor.shutdown());
        printer.setStatus(4, 6, "1000");
        // resumeError from a second monitor over CHMP acts on the same fake; afterwards getStatus
        // reports 1 instead of the error set just before.
        assertEquals(0, monitor(ProtocolType.CHMP).resumeError());
        assertEquals(1, monitor.getStatus().getStatus());
        printer.setStatus(4, 6, "1000");
        assertEquals(0, monitor.reset());
        assertEquals(1, monitor.getStatus().getStatus());
        // The log shows that shutdown sends PowerOff and reset sends Reset, each followed by the
        // GetStatus calls in between.
        assertEquals("[PowerOff, ResumeError, GetStatus, Reset, GetStatus]", names());

        // Each refusal makes the fake reject that command, so every call below gives -1.
        printer.refuse("ResumeError");
        printer.refuse("PowerOff");
        printer.refuse("Reset");
        assertEquals(-1, monitor.resumeError());
        assertEquals(-1, monitor(ProtocolType.CHMP).shutdown());
        assertEquals(-1, monitor.reset());
        // reset goes over BJNP only
        assertEquals(-1, monitor(ProtocolType.CHMP).reset());
    }

    private String names() {
        StringBuilder sb = new StringBuilder();
        for (FakePrinter.Command c : printer.received()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(c.name);
        }
        return "[" + sb + "]";
    }
}
