/*
 * Checks that ScanParams turns ScanSettings and a scanner-type number into the values of the scan
 * command, and that the duplex code it reads back equals the one set. Each case builds the params
 * and asks getScanTypeParams for a feed mode from a feed-select byte. That mode is then passed to
 * the per-mode getters, so one params object can answer first for the ADF and then for the
 * flatbed.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.model.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.Mfp;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpScannerException;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ScanSettings;

public class ScanParamsTest {

    /**
     * Builds settings from raw codes in the order the setters take them; the first case uses a
     * default ScanSettings instead.
     */
    private static ScanSettings settings(int type, int color, int book, int adf, int duplex, int format) {
        ScanSettings s = new ScanSettings();
        s.setType(type);
        s.setColor(color);
        s.setPaperSizeForBook(book);
        s.setPaperSizeForAdf(adf);
        s.setDuplex(duplex);
        s.setFormat(format);
        return s;
    }

    @Test
    public void givesTheScanCommandValues() throws Exception {
        // text, colour, card on the flatbed, A4 in the ADF, one side, JPEG
        ScanParams p = new ScanParams(new ScanSettings(), 3);
        // With feed-select byte 0 and one-sided duplex, scanner type 3 picks the ADF rather than
        // the flatbed.
        Mfp.MODE mode = p.getScanTypeParams((byte) 0);
        assertEquals(Mfp.MODE.ADF, mode);
        assertEquals(2, p.setScannerType(mode));
        assertEquals(1, p.setScanSide(mode));
        assertEquals(8, p.setImageMode());
        assertEquals(24, p.setBitsPerPixel());
        assertEquals(1, p.setDocumentType());
        // The resolution sets the top bit of 16 bits above the dpi: 0x8000 | 300 is 33068.
        assertEquals(0x8000 | 300, p.setScanningResolution());
        assertEquals(0x8200, p.setDataFormat());
        // 2480 by 3507 pixels are A4, 210 by 297 mm, at 300 dpi rounded down.
        assertEquals(2480, p.setWindow(mode, Mfp.POS.X));
        assertEquals(3507, p.setWindow(mode, Mfp.POS.Y));
        assertEquals(36, p.setInitialpositionofWindow(mode, Mfp.POS.X));
        assertEquals(ScanParams.FORMAT.JPEG, p.getFormat());

        // photo, grey, Letter, long edges, PDF on a both-sided ADF scanner
        p = new ScanParams(settings(1, 1, 13, 1, 2, 1), 3);
        mode = p.getScanTypeParams((byte) 0);
        assertEquals(Mfp.MODE.BOTH_ADF, mode);
        assertEquals(3, p.setScanSide(mode));
        assertEquals(4, p.setImageMode());
        assertEquals(8, p.setBitsPerPixel());
        assertEquals(2, p.setDocumentType());
        // Letter is 8.5 by 11 inches, so at 300 dpi the window is 2550 by 3300, and the PDF size
        // getter gives the same 3300.
        assertEquals(2550, p.setWindow(mode, Mfp.POS.X));
        assertEquals(1, p.setInitialpositionofWindow(mode, Mfp.POS.X));
        assertEquals(ScanParams.FORMAT.PDF, p.getFormat());
        assertEquals(300, p.getResolution4PDF());
        assertEquals(3300, p.getCurrSize4PDF(mode, Mfp.POS.Y));
        // feed select bit 0 asks for the flatbed
        mode = p.getScanTypeParams((byte) 1);
        assertEquals(Mfp.MODE.BOOK, mode);
        // The same params now answer for BOOK: the window starts at X offset 0 where the ADF one
        // started at 1, and the height stays 3300.
        assertEquals(1, p.setScannerType(mode));
        assertEquals(0, p.setInitialpositionofWindow(mode, Mfp.POS.X));
        assertEquals(3300, p.setWindow(mode, Mfp.POS.Y));

        // a flatbed-only scanner scans from the book, here a statement from the list up to A5
        ScanSettings small = settings(0, 0, 10, 0, 1, 0);
        small.setPaperSizeForBookListType(1);
        // Scanner type 1 gives BOOK even for feed-select byte 0; the statement's 5.5-inch width at
        // 300 dpi is 1650 pixels.
        ScanParams flatbed = new ScanParams(small, 1);
        assertEquals(Mfp.MODE.BOOK, flatbed.getScanTypeParams((byte) 0));
        assertEquals(1650, flatbed.setWindow(Mfp.MODE.BOOK, Mfp.POS.X));
        // A null axis makes setWindow throw MpScannerException with the message "unsupported".
        MpScannerException e = assertThrows(MpScannerException.class,
                () -> flatbed.setWindow(Mfp.MODE.BOOK, null));
        assertEquals("unsupported", e.getMessage());
    }

    @Test
    public void readsBackTheDuplexCodeSet() {
        ScanParams p = new ScanParams(new ScanSettings());
        // Codes 0, 1 and 2 each come back unchanged from getDuplexCurr.
        for (int duplex = 0; duplex <= 2; duplex++) {
            p.setDuplexCurr(duplex);
            assertEquals(duplex, p.getDuplexCurr());
        }
    }
}
