/*
 * Tests IjLfPrinter's creation, capability parsing, default settings, setting lists and status
 * against a FakePrinter in large-format mode. shared() builds a printer the way shared data does:
 * it sends four CHMP queries to the fake and packs the replies into a Properties text.
 * LfPrintJobTest reuses it, so any caller must first point CoreSpec.sChmpPort at a running fake.
 * Calls that reach the printer for status or roll width run through offMainThread().
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fakeprinter.FakePrinter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterStatus;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter.LfSettingList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IjLfPrinterTest {

    static final String IP = "127.0.0.1";
    /**
     * The MDL field is where getModelName() comes from ("FakeLF 1"), and CMD lists CHMP, which
     * matches the protocol that the tests set.
     */
    static final String DEVICE_ID = "MFG:Fake;CMD:CHMP,PLI;MDL:FakeLF 1;";

    private final Context context = RuntimeEnvironment.getApplication();
    private FakePrinter fake;

    @Before
    public void setUp() throws Exception {
        fake = new FakePrinter().start().setLargeFormat();
        CoreSpec.sChmpPort = fake.chmpPort();
    }

    @After
    public void tearDown() {
        fake.stop();
    }

    /** @return a printer made from the data the companion app shares, as the printer answers */
    public static IjLfPrinter shared(String mac) throws Exception {
        CLSSMakeCommand command = new CLSSMakeCommand();
        Properties p = new Properties();
        p.setProperty("mac_address", mac);
        p.setProperty("device_id", DEVICE_ID);
        p.setProperty("protocol_getting_status", String.valueOf(ProtocolType.CHMP));
        // Arguments 0 and 1 select the print and device variants of each query; each reply is
        // stored raw under the property key that the constructor reads.
        p.setProperty("xml_cap_print", ask(command.getGetCapability(0)));
        p.setProperty("xml_cap_device", ask(command.getGetCapability(1)));
        p.setProperty("xml_conf_print", ask(command.getGetConfigration(0)));
        p.setProperty("xml_conf_device", ask(command.getGetConfigration(1)));
        java.io.StringWriter out = new java.io.StringWriter();
        // The printer takes the serialized Properties text as its data, and parms is set to
        // "plain".
        p.store(out, null);
        IjPrinterCapabilityData data = new IjPrinterCapabilityData();
        data.data = out.toString();
        data.parms = "plain";
        IjLfPrinter printer = new IjLfPrinter(data, "app", "id");
        printer.setIpAddress(IP);
        return printer;
    }

    private static String ask(String command) {
        // A new socket for each query; the port comes from CoreSpec.sChmpPort, which setUp points
        // at the fake before any call.
        ChmpSocket socket = new ChmpSocket(0);
        socket.open(IP);
        byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
        socket.write(bytes, 0, bytes.length);
        // Reads a single reply and decodes it as UTF-8; one read is assumed to hold the whole XML
        // answer.
        String reply = new String(socket.read(), StandardCharsets.UTF_8);
        socket.close();
        return reply;
    }

    private static <T> T offMainThread(java.util.concurrent.Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get() blocks until the call finishes and rethrows any failure wrapped in an
        // ExecutionException, which fails the test.
        return task.get();
    }

    @Test
    public void createFromSharedDataAndStorage() throws Exception {
        IjLfPrinter printer = shared("LF1");
        assertEquals("FakeLF 1", printer.getModelName());
        assertEquals(0, printer.applyDefaultFunctionSettings());
        printer.setDocPrintPaperSize(100);
        // A second PrinterManager instance then reads the printer back from storage, so the
        // document size 100 and the default image size 102 must survive the round trip.
        new PrinterManager(context).savePrinter(printer);

        IjLfPrinter back = (IjLfPrinter) new PrinterManager(context).getPrinter("LF1");
        assertEquals(100, back.getDocPrintPaperSize());
        assertEquals(102, back.getImgPrintPaperSize());
        assertEquals(0, back.parseCapabilities());
    }

    @Test
    public void createFromTheNetwork() {
        fake.setScanner(1);
        IjLfPrinter printer = new IjLfPrinter();
        printer.setIpAddress(IP);
        printer.setDeviceId(DEVICE_ID);
        printer.setProtocolGettingStatus(ProtocolType.CHMP);
        // fetchCapabilities(true) queries the printer over the network; the bins parsed
        // afterwards, 39, 40 and 37, are Roll 1, Roll 2 and Manual feed.
        assertEquals(0, printer.fetchCapabilities(true));
        assertEquals(0, printer.parseCapabilities());
        assertArrayEquals(new int[] {39, 40, 37}, printer.getCapPrint().availableInputBinSettings);
        assertTrue(printer.hasHdd());
        assertEquals(1, printer.getScannerType());
    }

    @Test
    public void parseCapabilitiesRefusesAPrinterWithoutRollOrPlainMedium() throws Exception {
        IjLfPrinter printer = shared("LF2");
        String res = "<res><operationID>1</operationID><response>1</response>";
        printer.setXmlCapPrint(res + "<papersize id=\"104\"/><media id=\"27\"/><inputbin id=\"2\" number=\"1\"/></res>");
        // Media 27 with bin 2, and media 1 with bin 39, are both refused with -5; only media 27
        // with bin 39 parses.
        assertEquals(-5, printer.parseCapabilities());
        printer.setXmlCapPrint(res + "<papersize id=\"104\"/><media id=\"1\"/><inputbin id=\"39\" number=\"1\"/></res>");
        assertEquals(-5, printer.parseCapabilities());
        printer.setXmlCapPrint(res + "<papersize id=\"104\"/><media id=\"27\"/><inputbin id=\"39\" number=\"1\"/></res>");
        printer.setXmlCapDevice(res + "</res>");
        // A device capability with no body still parses, and pdrID falls back to "0".
        assertEquals(0, printer.parseCapabilities());
        assertEquals("0", printer.getCapDevice().pdrID);
        printer.setXmlCapDevice(null);
        assertEquals(-5, new IjLfPrinter().parseCapabilities());
    }

    @Test
    public void defaultSettings() throws Exception {
        // A printer with no capabilities has nothing to take defaults from and returns -1.
        assertEquals(-1, new IjLfPrinter().applyDefaultFunctionSettings());
        IjLfPrinter printer = shared("LF3");
        assertEquals(0, printer.applyDefaultDeviceSettings());
        assertEquals(0, printer.applyDefaultFunctionSettings());
        LfPrintSettings img = printer.getImgPrintSettings();
        // The image defaults are 1 copy, size 102 (A2), border 1, color 1, Roll 1 (39) and a spot
        // color filter of 0xFFFFFFFF; the document size also defaults to 102.
        assertEquals(Arrays.asList(1, 102, 1, 1, 39, 0xFFFFFFFFL), Arrays.asList(img.getCopies(), img.getSize(),
                img.getBorder(), img.getColor(), img.getInputBin(), img.getSpotcolorFilter()));
        assertEquals(102, printer.getDocPrintPaperSize());
    }

    @Test
    public void settingListsForImagesAndDocuments() throws Exception {
        IjLfPrinter printer = shared("LF4");
        printer.applyDefaultFunctionSettings();
        // Type 0 is paper size; with true the list begins with the roll-fit pseudo size, and A2 is
        // selected because it is the default.
        LfSettingList sizes = printer.getAvailablePrintSettings(context, 0, true);
        assertEquals(Arrays.asList("Fit roll paper width", "A4", "A2", "A0"), sizes.uiStrings);
        assertEquals("A2", sizes.getSelectedUIString());
        LfSettingList docSizes = printer.getAvailablePrintSettings(context, 0, false, 65535, true);
        assertEquals("Actual size", docSizes.uiStrings.get(1));
        docSizes.selectedId = 1;
        // Index 1 of the document list is "Actual size", which maps to 61439.
        assertEquals(61439, docSizes.getSelectedCLSSid(context, false));
        assertEquals(Arrays.asList("Roll 1", "Roll 2", "Manual feed"),
                printer.getAvailablePrintSettings(context, 9, true).uiStrings);
        assertEquals(Arrays.asList("Borders", "Borderless"), printer.getAvailablePrintSettings(context, 2, false).uiStrings);
        LfSettingList colors = printer.getAvailablePrintSettings(context, 3, false);
        colors.selectedId = 1;
        // Index 1 of the color list is Monochrome, whose id is 2.
        assertEquals(2, colors.getSelectedCLSSid(context, false));
    }

    @Test
    public void binSizeAndBorderAreReconciled() throws Exception {
        IjLfPrinter printer = shared("LF5");
        printer.applyDefaultFunctionSettings();
        // manual feed takes no A0 and prints no borderless
        printer.setImgPrintInputBin(37);
        // With the manual feed bin 37, the border list loses Borderless.
        LfSettingList borders = printer.getAvailablePrintSettings(context, 2, true, 2, false);
        assertEquals(Arrays.asList("Borders"), borders.uiStrings);
        printer.setImgPrintPaperSize(100);
        LfSettingList bins = printer.getAvailablePrintSettings(context, 9, true, 37, false);
        assertEquals(Arrays.asList("Roll 1", "Roll 2"), bins.uiStrings);
        // Sizes 100 and 61438 both remove Manual feed from the bins, so the selection moves from
        // the 37 passed in to Roll 1 (39).
        assertEquals(39, bins.getSelectedCLSSid(context, true));
        printer.setImgPrintPaperSize(61438);
        assertEquals(Arrays.asList("Roll 1", "Roll 2"), printer.getAvailablePrintSettings(context, 9, true, 37, false).uiStrings);
        printer.setImgPrintPaperSize(120);
        // Size 120 leaves no bin that can take it, so the method returns null rather than an empty
        // list.
        assertNull(printer.getAvailablePrintSettings(context, 9, true, 37, false));
    }

    @Test
    public void applyTrimmingSize() throws Exception {
        IjLfPrinter printer = shared("LF6");
        printer.applyDefaultFunctionSettings();
        printer.setImgPrintInputBin(37);
        // A size that no bin takes is refused (false), and the paper size stays at 102.
        assertFalse(IjLfPrinter.applyTrimmingSize(context, printer, 120));
        assertEquals(102, printer.getImgPrintPaperSize());
        assertTrue(IjLfPrinter.applyTrimmingSize(context, printer, 100));
        IjLfPrinter back = (IjLfPrinter) new PrinterManager(context).getPrinter("LF6");
        assertEquals(100, back.getImgPrintPaperSize());
        // The accepted size is saved, and the bin moves off manual feed to Roll 1, as stored.
        assertEquals(39, back.getImgPrintInputBin());
    }

    @Test
    public void statusAndRollWidth() throws Exception {
        IjLfPrinter printer = shared("LF7");
        printer.applyDefaultFunctionSettings();
        fake.setStatus(4, 2, "1300");
        PrinterStatus status = offMainThread(printer::getStatus);
        // The fake's raw state (4, 2, "1300") is read as status 5, and the error code is passed
        // through as it is.
        assertEquals(5, status.getStatus());
        assertEquals("1300", status.getErrorCode());
        LfPrintSettings settings = printer.getImgPrintSettings();
        settings.setInputBin(40);
        assertTrue(offMainThread(() -> printer.setRollPaperWidthIfNeed(settings)));
        assertEquals(91440, settings.getRollPaperWidth());
        settings.setInputBin(37);
        assertTrue(offMainThread(() -> printer.setRollPaperWidthIfNeed(settings)));
        // Manual feed (37) still returns true but keeps the 91440 that Roll 2 had set.
        assertEquals(91440, settings.getRollPaperWidth());
    }

    @Test(expected = IllegalStateException.class)
    public void statusRefusesTheMainThread() throws Exception {
        // The test thread is Robolectric's main thread, where getStatus throws
        // IllegalStateException.
        shared("LF8").getStatus();
    }
}
