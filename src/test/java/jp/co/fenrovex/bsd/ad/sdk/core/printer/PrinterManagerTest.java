/*
 * Checks how PrinterManager stores printers on the Robolectric application context: saving,
 * loading by MAC address, list order, selection and deletion. A restart is simulated by clearing
 * the static sSelectedPrinter field and building a new manager, so any state that survives must
 * come from storage, not from memory. Printers built with the same MAC compare equal here, so
 * freshly built printers stand in for saved ones in the list assertions.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

    private PrinterManager manager;

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    /** Drops the process-wide selection cache, as a restart of the app does. */
    private void newProcess() throws Exception {
        // Reflection reaches the private static field; set with a null target, which works only
        // because the field is static.
        Field cache = PrinterManager.class.getDeclaredField("sSelectedPrinter");
        cache.setAccessible(true);
        cache.set(null, null);
        manager = new PrinterManager(RuntimeEnvironment.getApplication());
    }

    private static IjCsPrinter printer(String mac) {
        IjCsPrinter p = new IjCsPrinter();
        p.setMacAddress(mac);
        // The model name is derived from the MAC so that a reloaded printer can be checked against
        // it.
        p.setModelName("Model " + mac);
        return p;
    }

    @Test
    public void savedPrinterLoadsBackWithFieldsAndPrintSettings() {
        IjCsPrinter p = printer("A");
        p.setIpAddress("127.0.0.1");
        p.setProtocolGettingStatus(2);
        p.getImgPrintSettings().setCopies(3);
        p.getDocPrintSettings().setSize(4);
        manager.savePrinter(p);
        // Saving the same printer twice keeps a single entry, as the count of 1 below shows.
        manager.savePrinter(p);

        IjCsPrinter back = (IjCsPrinter) manager.getPrinter("A");
        // Loading builds a new object that equals the saved one.
        assertNotSame(p, back);
        assertEquals(p, back);
        assertEquals("Model A", back.getModelName());
        assertEquals("127.0.0.1", back.getIpAddress());
        assertEquals(2, back.getProtocolGettingStatus());
        assertEquals(3, back.getImgPrintSettings().getCopies());
        assertEquals(4, back.getDocPrintSettings().getSize());
        // Document copies were never set and come back as 1.
        assertEquals(1, back.getDocPrintSettings().getCopies());
        assertEquals(1, manager.getNumAllPrinters());
        assertTrue(manager.isRegistered(p));
        assertFalse(manager.isRegistered(printer("B")));
        assertNull(manager.getPrinter("B"));
    }

    @Test
    public void listIsNewestFirst() {
        for (String mac : new String[] {"A", "B", "C"}) {
            manager.savePrinter(printer(mac));
        }
        // The newest save comes first: saving A, B, C lists C, B, A, and index 1 is B.
        assertEquals(Arrays.asList(printer("C"), printer("B"), printer("A")), manager.getAllPrinters());
        assertEquals(printer("B"), manager.getPrinterByIndex(1));
        assertEquals(3, manager.getNumAllPrinters());
    }

    @Test
    public void selectionIsKeptAcrossProcesses() throws Exception {
        IjCsPrinter a = printer("A");
        manager.savePrinter(a);
        manager.savePrinter(printer("B"));
        // Before any selection the index is 0; A was saved first and so sits second, giving index
        // 1 once it is chosen.
        assertEquals(0, manager.getSelectedPrinterIndex());
        manager.setSelectedPrinter(a);
        assertSame(a, manager.getSelectedPrinter());
        assertEquals(1, manager.getSelectedPrinterIndex());

        newProcess();
        // After the restart the index is read back from storage, and the printer is rebuilt as a
        // new, equal object.
        assertEquals(1, manager.getSelectedPrinterIndex());
        assertNotSame(a, manager.getSelectedPrinter());
        assertEquals(a, manager.getSelectedPrinter());
    }

    @Test
    public void deleteForgetsPrinterAndSelection() {
        IjCsPrinter a = printer("A");
        manager.savePrinter(a);
        manager.savePrinter(printer("B"));
        manager.setSelectedPrinter(a);

        // Deleting the selected printer also clears the selection, leaving only B in the list.
        manager.deletePrinter(a);
        assertNull(manager.getPrinter("A"));
        assertFalse(manager.isRegistered(a));
        assertNull(manager.getSelectedPrinter());
        assertEquals(Arrays.asList(printer("B")), manager.getAllPrinters());
    }

    @Test
    public void deleteInANewProcessForgetsTheSelection() throws Exception {
        IjCsPrinter a = printer("A");
        manager.savePrinter(a);
        manager.setSelectedPrinter(a);

        newProcess();
        // The selection cache is empty at this point, so the delete must clear the stored
        // selection as well.
        manager.deletePrinter(a);
        assertNull(manager.getSelectedPrinter());
    }

    @Test
    public void selectingAnUnsavedPrinterRegistersIt() throws Exception {
        IjCsPrinter a = printer("A");
        // Selecting a printer that was never saved adds it to the list, and after the restart it
        // comes back with its model name.
        manager.setSelectedPrinter(a);
        assertEquals(Arrays.asList(a), manager.getAllPrinters());

        newProcess();
        assertEquals("Model A", ((IjCsPrinter) manager.getSelectedPrinter()).getModelName());
    }
}
