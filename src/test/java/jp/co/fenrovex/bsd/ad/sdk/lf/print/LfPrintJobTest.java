/*
 * Tests LfPrintJob end to end against a FakePrinter that records each command it receives. setUp
 * builds a roll-fit printer and job, the tests start one page through start() and poll status with
 * await(), and tearDown stops the job and waits out the worker. Every test needs the CHMP and raw
 * ports pointed at the fake first, because the printer is built by querying it. Callback events
 * are gathered in a synchronized list, since the job calls back from its own thread.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import fakeprinter.FakePrinter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinterTest;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LfPrintJobTest {

    /**
     * Written by the job's thread and read by the test thread, so it is synchronized; the tests
     * compare it against exact sequences such as status 2, sheet 1, status 3.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final PrintCallback callback = new PrintCallback() {
        @Override
        public void onStatusUpdate(int status) {
            events.add("status " + status);
        }

        @Override
        public void onSheetPrinted(int sheets) {
            events.add("sheet " + sheets);
        }
    };
    private FakePrinter fake;
    private IjLfPrinter printer;
    private LfPrintSettings settings;
    private LfPrintJob job;

    @Before
    public void setUp() throws Exception {
        // The CoreSpec ports are static, so they must be set before shared() queries the printer
        // and before the job opens its sockets.
        fake = new FakePrinter().start().setLargeFormat();
        CoreSpec.sChmpPort = fake.chmpPort();
        CoreSpec.sRawPort = fake.rawPort();
        printer = IjLfPrinterTest.shared("LF");
        printer.applyDefaultFunctionSettings();
        settings = printer.getImgPrintSettings();
        // 61438 is the "Fit roll paper width" size, the one LfSettingUtilTest maps that label to;
        // it makes the job compute a print area from the roll width.
        settings.setSize(61438);
        printer.setResolution(settings);
        // Run on a separate thread and joined with get(), as the printer's network calls are made
        // off the test's thread (IjLfPrinterTest shows getStatus refusing the main thread); the
        // assert requires that a roll width was set.
        FutureTask<Boolean> roll = new FutureTask<>(() -> printer.setRollPaperWidthIfNeed(settings));
        new Thread(roll).start();
        assertTrue(roll.get());
        job = new LfPrintJob(RuntimeEnvironment.getApplication(), 3);
        job.setIpAddress("127.0.0.1");
        job.setPrinter(printer);
        job.setPrintSettings(settings);
    }

    @After
    public void tearDown() throws Exception {
        job.stopPrint();
        // Waits until the status is neither 2 nor 4, so the job has left its running states before
        // the worker flag is checked.
        await(() -> job.getStatus() != 2 && job.getStatus() != 4);
        // the worker's thread clears its running flag last
        Field field = LfpPrintWorker.class.getDeclaredField("sWorking");
        field.setAccessible(true);
        AtomicBoolean working = (AtomicBoolean) field.get(null);
        await(() -> !working.get());
        fake.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, then fails with "timed out" once 20 seconds have passed, and
        // otherwise sleeps 20 ms between polls.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static PrintFile page(int width, int height) throws Exception {
        File file = File.createTempFile("page", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        // A fresh TYPE_INT_RGB image is all black; only its width and height matter to the tests,
        // since they set the page's proportion.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return new PrintFile(Uri.fromFile(file));
    }

    private void start(PrintFile page) {
        job.setPrintFiles(new ArrayList<>(Collections.singletonList(page)));
        job.setTotalPageNum(1);
        // startPrint must return 0 synchronously; the printing itself then runs in the background
        // and is followed through getStatus().
        assertEquals(0, job.startPrint(callback));
    }

    private List<String> commands() {
        // Drops every command whose name starts with "Get", so the status polls made while
        // printing don't break the exact order that the tests assert.
        return fake.received().stream().map(c -> c.name).filter(n -> !n.startsWith("Get"))
                .collect(Collectors.toList());
    }

    @Test
    public void printsAPageFittedToTheRoll() throws Exception {
        start(page(600, 300));
        await(() -> job.getStatus() == 3 && fake.jobs().get(0).ended); // the stand-in reads on after the socket closes

        assertEquals(Arrays.asList("StartJob", "SetJobConfiguration", "SetConfiguration", "SendData", "EndJob"),
                commands());
        FakePrinter.Job printed = fake.jobs().get(0);
        // The bytes the printer received for the page must equal the PNG file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(new File(job.getPrintFiles().get(0).getUri().getPath()).toPath()),
                printed.pages.get(0));
        // roll 60960 less the side margins 300 + 300, and the image's proportion
        Map<String, String> s = printed.settings;
        // Worked numbers: 60960 − 300 − 300 = 60360 wide; the image is 600×300, so the height is
        // 60360 × 300 / 600 = 30180.
        assertEquals(Arrays.asList("61438", "39", "60960", "60360", "30180", "1"), Arrays.asList(s.get("papersize"),
                s.get("inputbin"), s.get("rollpaperwidth"), s.get("printareawidth"), s.get("printareaheight"),
                s.get("resolution")));
        assertEquals(Arrays.asList("status 2", "sheet 1", "status 3"), events);
    }

    @Test
    public void stopBeforeTheJobIdIsKnownEndsTheJob() throws Exception {
        // With StartJob refused, the job never learns an id, so stopping must end the job rather
        // than cancel it.
        fake.refuse("StartJob"); // the printer lists no job, so no id comes
        start(page(600, 300));
        await(() -> commands().contains("StartJob"));
        assertEquals(0, job.stopPrint());
        await(() -> job.getStatus() == 5);
        await(() -> commands().contains("EndJob"));
        // Even without an id from the printer, the EndJob that the job sends carries a job id,
        // "00000002".
        assertEquals("00000002", fake.received().stream().filter(c -> c.name.equals("EndJob"))
                .findFirst().get().params.get("jobID"));
    }

    @Test
    public void stopAfterTheJobIdIsKnownCancelsTheJob() throws Exception {
        PrintFile pending = page(600, 300);
        // A page that is not ready keeps the job waiting at status 2 after the printer has given
        // it a job id, so the stop that follows takes the cancel path.
        pending.setReady(false);
        start(pending);
        await(() -> job.getStatus() == 2);
        job.stopPrint();
        await(() -> job.getStatus() == 5);
        assertTrue(fake.jobs().get(0).canceled);
    }

    @Test
    public void aPageThatCannotBeReadFailsAndCancelsTheJob() throws Exception {
        start(new PrintFile(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png"))));
        await(() -> job.getStatus() == 7 && fake.jobs().get(0).canceled);
        // No "sheet" event comes, because the unreadable page fails before anything is sent.
        assertEquals(Arrays.asList("status 2", "status 7"), events);
    }

    @Test
    public void areaIsCheckedAgainstTheRollAndTheInputBin() {
        // actual size at 600 dpi; 14400 px is the roll's width, too wide with the margins
        settings.setSize(61439);
        // At 600 dpi, 6000 px is 10 in, or 25400 in the area units, and 4800 px is 8 in, or 20320;
        // 14400 px is 24 in, or 60960, the full roll, which the 600 of margins makes too wide, so
        // it returns -19.
        assertEquals(0, job.setPrintSizeAndArea(6000, 4800));
        CLSSPrintSettingsInfo area = job.getClssPrintSettings();
        assertEquals(Arrays.asList(25400L, 20320L), Arrays.asList(area.printareawidth, area.printareaheight));
        assertEquals(-19, job.setPrintSizeAndArea(14400, 4800));
        // borderless goes beyond the edges by 300 each side; the paper is too short for the bin
        settings.setSize(61438);
        settings.setBorder(2);
        // A square 100×100 image at roll fit gives 60960 + 300 + 300 = 61560 both ways; 100×10
        // gives a height of about 6156, too short for the bin, so it returns -19.
        assertEquals(0, job.setPrintSizeAndArea(100, 100));
        assertEquals(61560L, job.getClssPrintSettings().printareaheight);
        assertEquals(-19, job.setPrintSizeAndArea(100, 10));
        // a paper size: the printer fits the page; no area
        settings.setSize(102);
        assertEquals(0, job.setPrintSizeAndArea(100, 100));
        // With a fixed paper size such as 102 (A2) the area is left at 0xFFFFFFFF for the printer
        // to fit; with roll fit and a roll width of 0xFFFFFFFF, setPrintSizeAndArea returns -2.
        assertEquals(0xFFFFFFFFL, job.getClssPrintSettings().printareawidth);
        settings.setRollPaperWidth(0xFFFFFFFFL);
        settings.setSize(61438);
        assertEquals(-2, job.setPrintSizeAndArea(100, 100));
    }
}
