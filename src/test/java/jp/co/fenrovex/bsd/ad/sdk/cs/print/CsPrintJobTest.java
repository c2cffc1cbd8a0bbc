/*
 * Robolectric tests that run CsPrintJob end to end against a FakePrinter listening on local ports
 * for BJNP, CHMP status and raw port 9100 traffic. setUp points CoreSpec's static ports and read
 * timeout at it. Each test builds a job with start(), waits by polling the job status, and then
 * checks the command sequence, the pages the printer stored and the recorded callbacks. In these
 * assertions, status 2 is printing, 3 done, 5 stopped, 6 an error and 7 a failure. tearDown stops
 * any job and waits for both workers' static sWorking flags to drop, so the next test's job can
 * start.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import fakeprinter.FakePrinter;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallbackExtension;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CsPrintJobTest {

    /**
     * Protocol codes passed to the CsPrintJob constructor.
     */
    private static final int BJNP = 0;
    private static final int PORT9100 = 3;

    /** Records the callbacks: statuses and sheets in order, pages apart. */
    private static class Recorder implements PrintCallbackExtension {
        /**
         * Synchronized lists, because callbacks arrive on the job's worker thread while the test
         * thread reads them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> pages = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStatusUpdate(int status) {
            events.add("status " + status);
        }

        @Override
        public void onSheetPrinted(int sheets) {
            events.add("sheet " + sheets);
        }

        @Override
        public void onPagePrinted(int pages) {
            this.pages.add(pages);
        }
    }

    private FakePrinter printer;
    private CsPrintJob job;
    private final Recorder callback = new Recorder();
    private final CsPrintSettings settings = new CsPrintSettings();

    @Before
    public void setUp() throws Exception {
        printer = new FakePrinter().start();
        CoreSpec.sBjnpPrinterPort = printer.bjnpPort();
        CoreSpec.sChmpPort = printer.chmpPort();
        CoreSpec.sRawPort = printer.rawPort();
        // A short read timeout keeps waits on a silent printer short; tearDown restores 5000.
        CoreSpec.sReadTimeout = 500;
        // Size 4 and media 1 are expected back in every job's settings as "papersize" and
        // "mediatype".
        settings.setSize(4);
        settings.setMedia(1);
    }

    @After
    public void tearDown() throws Exception {
        if (job != null) {
            // stopPrint is called even on a finished job, and waiting for 3, 5 or 7 covers done,
            // stopped and failed.
            job.stopPrint();
            await(() -> job.getStatus() == 3 || job.getStatus() == 5 || job.getStatus() == 7);
            // the worker's thread clears its running flag last, after a cancel's reset and pause
            AtomicBoolean bjnp = working(BjnpPrintWorker.class);
            AtomicBoolean cnmpu2 = working(Cnmpu2PrintWorker.class);
            await(() -> !bjnp.get() && !cnmpu2.get());
        }
        printer.stop();
        // CoreSpec's fields are static and shared by every test, so the timeout is put back here.
        CoreSpec.sReadTimeout = 5000;
    }

    /** @return the worker class's one-job-at-a-time flag */
    private static AtomicBoolean working(Class<?> worker) throws ReflectiveOperationException {
        // The flag is read by reflection. The returned AtomicBoolean is the live static object, so
        // later get() calls track the worker.
        Field field = worker.getDeclaredField("sWorking");
        field.setAccessible(true);
        return (AtomicBoolean) field.get(null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 20 ms and fails the test once 30 s have passed without it
        // holding.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static PrintFile page(byte[] data) throws Exception {
        File file = File.createTempFile("page", ".bin", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(file.toPath(), data);
        return new PrintFile(Uri.fromFile(file));
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding Random with the size makes each payload repeatable, and payloads of different
        // sizes differ.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Starts a job of the pages on the stand-in. */
    private void start(int protocol, boolean fastMode, int totalPages, PrintFile... pages) {
        job = new CsPrintJob(RuntimeEnvironment.getApplication(), protocol);
        job.setIpAddress("127.0.0.1");
        job.setPrintSettings(settings);
        job.setPrintFiles(new ArrayList<>(Arrays.asList(pages)));
        job.setTotalPageNum(totalPages);
        job.setSupportsSetTimeCommand(true);
        job.setIsFastMode(fastMode);
        // startPrint returns 0 once the job is accepted. The printing goes on in the background,
        // so callers poll the status.
        assertEquals(0, job.startPrint(callback));
    }

    private List<String> commands() {
        // GetStatus polling runs at its own pace and is dropped here, so the list holds only the
        // job's commands, in order.
        return printer.received().stream().map(c -> c.name).filter(n -> !n.equals("GetStatus"))
                .collect(Collectors.toList());
    }

    @Test
    public void printsTwoPagesOverBjnpEachSheetItsOwnJob() throws Exception {
        byte[] first = bytes(1000);
        // 15 * 4096 - 5 is 61435 bytes, so at 300 ms per reply the 15 frames take about 4.5 s.
        byte[] second = bytes(15 * 4096 - 5);
        printer.dataDelay = 300; // the second page takes over 4 s to send
        // 2 s is above the 300 ms hold on each reply but far below the whole page's send time, so
        // the timeout must apply per reply.
        CoreSpec.sReadTimeout = 2000; // each frame's reply is held 300 ms
        start(BJNP, false, 2, page(first), page(second));
        await(() -> job.getStatus() == 3);

        // Two full runs from StartJob to EndJob are expected, one per page.
        List<String> sheet = Arrays.asList("StartJob", "SetJobConfiguration", "SetConfiguration", "SendData", "EndJob");
        List<String> both = new ArrayList<>(sheet);
        both.addAll(sheet);
        assertEquals(both, commands());
        List<FakePrinter.Job> jobs = printer.jobs();
        assertEquals(2, jobs.size());
        // normal mode sends the last page first
        assertArrayEquals(second, jobs.get(0).pages.get(0));
        assertArrayEquals(first, jobs.get(1).pages.get(0));
        for (FakePrinter.Job printed : jobs) {
            assertTrue(printed.ended);
            assertEquals("4", printed.settings.get("papersize"));
            assertEquals("1", printed.settings.get("mediatype"));
            assertFalse("not set, so left out", printed.settings.containsKey("duplexprint"));
        }
        // Status 2 comes once at the start, then a sheet count after each page, then status 3.
        assertEquals(Arrays.asList("status 2", "sheet 1", "sheet 2", "status 3"), callback.events);
        // Pages are recorded separately from events, one per sheet here.
        assertEquals(Arrays.asList(1, 2), callback.pages);
    }

    @Test
    public void printsOverPort9100WithChmpStatusTakingPagesAddedInFastMode() throws Exception {
        byte[][] data = {bytes(5000), bytes(9000), bytes(300)};
        // Only the first of three pages is given at the start; in fast mode the job keeps sending
        // while later pages are added.
        start(PORT9100, true, 3, page(data[0]));
        // Waits until the first page is stored, so that the additions happen mid-job.
        await(() -> !printer.jobs().isEmpty() && printer.jobs().get(0).pages.size() == 1);
        job.addPrintPage(page(data[1]));
        await(() -> printer.jobs().get(0).pages.size() == 2);
        // Checked below by exactly three SendData commands, three stored pages and three files on
        // the job.
        job.addPrintFile(page(data[2])); // after the start, the page goes to the job once
        await(() -> job.getStatus() == 3);

        assertEquals(Arrays.asList("StartJob", "SetJobConfiguration", "SetConfiguration", "SendData", "SendData",
                "SendData", "EndJob"), commands());
        FakePrinter.Job printed = printer.jobs().get(0);
        // The printer's job carries the uuid sent with the first command it received.
        assertEquals(printer.received().get(0).params.get("uuid"), printed.uuid);
        assertEquals(3, printed.pages.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(data[i], printed.pages.get(i));
        }
        assertEquals("4", printed.settings.get("papersize"));
        assertEquals(3, job.getPrintFiles().size());
        // One sheet event per page, three in all.
        assertEquals(Arrays.asList("status 2", "sheet 1", "sheet 2", "sheet 3", "status 3"), callback.events);
    }

    @Test
    public void duplexPadsAnOddPageCountWithABlankAndCopiesRepeatThePages() throws Exception {
        byte[] data = bytes(3000);
        // Duplex 2 with copies 2 on one page: the odd count is padded with a blank, and both
        // copies together give four pages.
        settings.setDuplex(2);
        settings.setCopies(2);
        start(PORT9100, false, 1, page(data));
        await(() -> job.getStatus() == 3);

        List<byte[]> pages = printer.jobs().get(0).pages;
        assertEquals(4, pages.size());
        // A blank page is 100 * 100 * 4 = 40000 bytes, and it comes before the data in each copy.
        assertEquals(100 * 100 * 4, pages.get(0).length); // the blank goes first
        assertArrayEquals(data, pages.get(1));
        assertEquals(100 * 100 * 4, pages.get(2).length);
        assertArrayEquals(data, pages.get(3));
        // Four pages give two sheet events, one per duplex sheet of two pages.
        assertEquals(Arrays.asList("status 2", "sheet 1", "sheet 2", "status 3"), callback.events);
    }

    @Test
    public void stopPrintResetsTheBjnpPrinter() throws Exception {
        start(BJNP, false, 1, page(bytes(100)));
        // Waits for printing to start, so the stop lands mid-job.
        await(() -> job.getStatus() == 2);
        assertEquals(0, job.stopPrint());
        await(() -> job.getStatus() == 5);

        await(() -> commands().contains("Reset"));
        // The stopped BJNP job is reset, never ended.
        assertFalse(commands().contains("EndJob"));
        // A user stop leaves the error code at 0.
        assertEquals(0, job.getErrorCode());
        assertEquals("status 5", callback.events.get(callback.events.size() - 1));
    }

    @Test
    public void stopPrintCancelsTheJobOverChmp() throws Exception {
        PrintFile pending = page(bytes(100));
        // A page that is not ready keeps the job waiting at status 2 with nothing sent when it is
        // stopped.
        pending.setReady(false);
        start(PORT9100, false, 1, pending);
        await(() -> job.getStatus() == 2);
        job.stopPrint();
        await(() -> job.getStatus() == 5);

        FakePrinter.Command cancel = printer.received().stream().filter(c -> c.name.equals("CancelJob"))
                .findFirst().get();
        FakePrinter.Job printed = printer.jobs().get(0);
        // The CancelJob jobID is the printer's job id padded to eight digits; for example, 42
        // becomes 00000042.
        assertEquals(String.format("%08d", printed.id), cancel.params.get("jobID"));
        assertTrue(printed.canceled);
        assertTrue(printed.pages.isEmpty());
        assertEquals("status 5", callback.events.get(callback.events.size() - 1));
    }

    @Test
    public void aPrinterThatIsOffIsReportedOfflineUntilStopped() throws Exception {
        // Binding and then closing a ServerSocket yields a port that nothing listens on, so the
        // BJNP connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            CoreSpec.sBjnpPrinterPort = closed.getLocalPort();
        }
        start(BJNP, false, 1, page(bytes(100)));
        await(() -> job.getStatus() == 6);
        // Error code 1 goes with the connection failure.
        assertEquals(1, job.getErrorCode());
        // Waits a second to show that status 6 persists instead of turning into a failure or a
        // finish.
        Thread.sleep(1000);
        assertEquals(6, job.getStatus());
        job.stopPrint();
        await(() -> job.getStatus() == 5);
        // Only two status events: status 2 is never reported, because printing never starts.
        assertEquals(Arrays.asList("status 6", "status 5"), callback.events);
    }

    @Test
    public void aPaperOutErrorIsReportedWithItsSupportCodeUntilCleared() throws Exception {
        // Puts the printer into the error state that the test name calls paper out, with support
        // code "1003".
        printer.setStatus(3, 4, "1003");
        PrintFile pending = page(bytes(100));
        pending.setReady(false);
        start(PORT9100, false, 1, pending);
        await(() -> job.getStatus() == 6);
        // The job reports this as error code 2, carrying the printer's support code.
        assertEquals(2, job.getErrorCode());
        assertEquals("1003", job.getSupportCode());

        // Clearing the printer error and readying the page lets the same job finish, so status 6
        // is not terminal.
        printer.setStatus(1, 65535, null);
        pending.setReady(true);
        await(() -> job.getStatus() == 3);
        assertEquals(1, printer.jobs().get(0).pages.size());
        assertTrue(callback.events.contains("status 6"));
    }

    @Test
    public void aRefusedStartLeavesTheNextJobFree() throws Exception {
        // A worker already at status 3 refuses to start and returns -1.
        Cnmpu2PrintWorker done = new Cnmpu2PrintWorker(new CsPrintJob(RuntimeEnvironment.getApplication(), PORT9100));
        done.setStatus(3);
        assertEquals(-1, done.startPrint(callback));
        // The refused start must not leave sWorking set, or this new job would not be accepted
        // with 0.
        start(PORT9100, false, 1, page(bytes(100)));
    }

    @Test
    public void aPageThatCannotBeOpenedFailsAndCancelsTheJob() throws Exception {
        // A file URI to a file that was never created, so opening the page fails.
        PrintFile gone = new PrintFile(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone")));
        AtomicBoolean bjnp = working(BjnpPrintWorker.class);
        start(BJNP, false, 1, gone);
        // Waiting on the flag instead of the status makes sure the worker has fully finished
        // before the next job starts.
        await(() -> !bjnp.get());
        assertEquals(7, job.getStatus());
        // The BJNP worker cleans up with Reset.
        assertTrue(commands().contains("Reset"));

        AtomicBoolean cnmpu2 = working(Cnmpu2PrintWorker.class);
        start(PORT9100, false, 1, gone);
        await(() -> !cnmpu2.get());
        assertEquals(7, job.getStatus());
        // Port 9100 cancels the job instead; index 1 is used because the BJNP run already left a
        // job on the printer.
        assertTrue(printer.jobs().get(1).canceled);
        // Neither failed run reports a sheet.
        assertFalse(callback.events.toString().contains("sheet"));
    }
}
