/*
 * Turns the integer choices held in a ScanSettings into the byte, int and long values used to set
 * up a scan. The constructor maps each setting code to an enum constant and stores that constant's
 * name() in a String field. The private getters turn those names back into constants by scanning
 * values(). getScanTypeParams picks an Mfp.MODE, which setScannerType, setScanSide, setWindow,
 * setInitialpositionofWindow and getCurrSize4PDF then take as input. Window sizes and offsets come
 * from one fixed table in getScansize, indexed by paper size, resolution and axis.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.model.entity;

import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.Mfp;
import jp.co.fenrovex.bsd.ad.sdk.core.command.scan.MpScannerException;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ScanSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

public class ScanParams {
    /**
     * Each String field holds the name() of a constant of the enum named beside it. Apart from
     * in_type, a field stays null when its setter gets an unknown code, and the getters call
     * equals on it, so a null field makes them throw NullPointerException.
     */
    private String in_adf_size;// SIZE
    private String in_book_size;// SIZE
    private String in_bothside;// BOTHSIDE
    private String in_color;// COLORMODE
    private String in_format;// FORMAT
    /**
     * Duplex capability code given to the constructor. getScanTypeParams treats 1 as book-only and
     * 3 as allowing two-sided ADF scans; any other value allows only one-sided ADF.
     */
    private int in_supported_duplex_;
    private String in_type;// TYPE

    public ScanParams(ScanSettings settings) {
        this(settings, 0);
    }

    public ScanParams(ScanSettings settings, int in_supported_duplex_) {
        this.in_supported_duplex_ = 0;
        // Checked before any settings getter runs, so a null argument fails with
        // IllegalArgumentException rather than NullPointerException.
        if (settings == null) {
            throw new IllegalArgumentException("settings cannot be null");
        }
        setTypeCurr(settings.getType());
        setColorCurr(settings.getColor());
        // The list type decides which code table reads the book size. 0 uses the full list, 1 uses
        // the under-A5 list, and any other value leaves in_book_size null, so BOOK-mode size
        // lookups would then fail.
        int paperSizeForBookListType = settings
                .getPaperSizeForBookListType();
        if (paperSizeForBookListType != 0) {
            if (paperSizeForBookListType == 1) {
                setPapersizeUnderA5BookCurr(settings
                        .getPaperSizeForBook());
            }
        } else {
            setPapersizeBookCurr(settings.getPaperSizeForBook());
        }
        setPapersizeADFCurr(settings.getPaperSizeForAdf());
        setDuplexCurr(settings.getDuplex());
        setFormatCurr(settings.getFormat());
        // Stored last; only getScanTypeParams reads it, through getScanDuplexType.
        this.in_supported_duplex_ = in_supported_duplex_;
    }

    /**
     * Unknown codes fall back to TEXT, so in_type is set on every path and getType always finds a
     * match.
     */
    public void setTypeCurr(int type) {
        switch (type) {
            case 0:
                setType(TYPE.TEXT);
                break;
            case 1:
                setType(TYPE.PHOTO);
                break;
            default:
                setType(TYPE.TEXT);
                break;
        }
    }

    private void setType(TYPE type) {
        this.in_type = type.name();
    }

    /**
     * Linear search by name; it returns null only if in_type held a name outside TYPE, which
     * setType never stores.
     */
    private TYPE getType() {
        for (TYPE type : TYPE.values()) {
            if (this.in_type.equals(type.name())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Codes other than 0 and 1 change nothing, so a fresh instance keeps in_color null and the
     * colour getters would then throw.
     */
    public void setColorCurr(int color) {
        switch (color) {
            case 0:
                setColormode(COLORMODE.RGB);
                break;
            case 1:
                setColormode(COLORMODE.GRAY);
                break;
            default:
                break;
        }
    }

    private void setColormode(COLORMODE mode) {
        this.in_color = mode.name();
    }

    private COLORMODE getColormode() {
        for (COLORMODE colormode : COLORMODE.values()) {
            if (this.in_color.equals(colormode.name())) {
                return colormode;
            }
        }
        return null;
    }

    /**
     * Uses the stored side, so in_bothside must have been set by a duplex code from 0 to 2.
     */
    public int getDuplexCurr() {
        return getDuplexCurr(getBothside());
    }

    /**
     * Inverse of setDuplexCurr: DISABLE gives 0, ENABLE_SHORT gives 1 and ENABLE_LONG gives 2. A
     * null argument is not DISABLE, so it reaches the else branch, is logged through Mes.e and
     * returns 0.
     */
    public int getDuplexCurr(BOTHSIDE bothside) {
        int duplex = 0;
        if (bothside != BOTHSIDE.DISABLE) {
            if (bothside == BOTHSIDE.ENABLE_SHORT) {
                duplex = 1;
            } else if (bothside == BOTHSIDE.ENABLE_LONG) {
                duplex = 2;
            } else {
                Mes.e("");
            }
        }
        return duplex;
    }

    /**
     * Codes outside 0 to 2 leave the stored side unchanged.
     */
    public void setDuplexCurr(int duplex) {
        switch (duplex) {
            case 0:
                setBothside(BOTHSIDE.DISABLE);
                break;
            case 1:
                setBothside(BOTHSIDE.ENABLE_SHORT);
                break;
            case 2:
                setBothside(BOTHSIDE.ENABLE_LONG);
                break;
            default:
                break;
        }
    }

    private void setBothside(BOTHSIDE side) {
        this.in_bothside = side.name();
    }

    private BOTHSIDE getBothside() {
        for (BOTHSIDE side : BOTHSIDE.values()) {
            if (this.in_bothside.equals(side.name())) {
                return side;
            }
        }
        return null;
    }

    /**
     * Full book list: each code from 0 to 13 maps to one SIZE, and other codes leave the book size
     * unchanged.
     */
    public void setPapersizeBookCurr(int papersize) {
        switch (papersize) {
            case 13:
                setBookSize(SIZE.LETTER);
                break;
            case 12:
                setBookSize(SIZE.STATEMENT);
                break;
            case 11:
                setBookSize(SIZE.A4);
                break;
            case 9:
                setBookSize(SIZE.A5);
                break;
            case 10:
                setBookSize(SIZE.B5);
                break;
            case 4:
                setBookSize(SIZE.PORT_4x6);
                break;
            case 2:
                setBookSize(SIZE.PORT_L);
                break;
            case 8:
                setBookSize(SIZE.PORT_2L);
                break;
            case 6:
                setBookSize(SIZE.PORT_HAGAKI);
                break;
            case 0:
                setBookSize(SIZE.CARD);
                break;
            case 3:
                setBookSize(SIZE.LAND_4x6);
                break;
            case 1:
                setBookSize(SIZE.LAND_L);
                break;
            case 7:
                setBookSize(SIZE.LAND_2L);
                break;
            case 5:
                setBookSize(SIZE.LAND_HAGAKI);
                break;
            default:
                break;
        }
    }

    /**
     * Shares codes 0 to 9 with the full list but maps 10 to STATEMENT instead of B5. Codes 11 to
     * 13, which are A4, STATEMENT and LETTER in the full list, are ignored here.
     */
    public void setPapersizeUnderA5BookCurr(int papersize) {
        switch (papersize) {
            case 10:
                setBookSize(SIZE.STATEMENT);
                break;
            case 9:
                setBookSize(SIZE.A5);
                break;
            case 4:
                setBookSize(SIZE.PORT_4x6);
                break;
            case 2:
                setBookSize(SIZE.PORT_L);
                break;
            case 8:
                setBookSize(SIZE.PORT_2L);
                break;
            case 6:
                setBookSize(SIZE.PORT_HAGAKI);
                break;
            case 0:
                setBookSize(SIZE.CARD);
                break;
            case 3:
                setBookSize(SIZE.LAND_4x6);
                break;
            case 1:
                setBookSize(SIZE.LAND_L);
                break;
            case 7:
                setBookSize(SIZE.LAND_2L);
                break;
            case 5:
                setBookSize(SIZE.LAND_HAGAKI);
                break;
            default:
                break;
        }
    }

    private void setBookSize(SIZE size) {
        this.in_book_size = size.name();
    }

    private SIZE getBookSize() {
        for (SIZE size : SIZE.values()) {
            if (this.in_book_size.equals(size.name())) {
                return size;
            }
        }
        return null;
    }

    /**
     * ADF list: 0 is A4 and 1 is LETTER; any other code leaves in_adf_size as it was.
     */
    public void setPapersizeADFCurr(int papersize) {
        switch (papersize) {
            case 1:
                setADFSize(SIZE.LETTER);
                break;
            case 0:
                setADFSize(SIZE.A4);
                break;
            default:
                break;
        }
    }

    /**
     * Only A4, LETTER and NOT_SUPPORTED are stored. Any other size is logged through Mes.e and the
     * previous value is kept. A stored NOT_SUPPORTED makes getScansize throw.
     */
    private void setADFSize(SIZE size) {
        if (size == SIZE.A4
                || size == SIZE.LETTER
                || size == SIZE.NOT_SUPPORTED) {
            this.in_adf_size = size.name();
        } else {
            Mes.e("");
        }
    }

    private SIZE getADFSize() {
        for (SIZE size : SIZE.values()) {
            if (this.in_adf_size.equals(size.name())) {
                return size;
            }
        }
        return null;
    }

    /**
     * Codes other than 0 and 1 leave in_format unchanged.
     */
    public void setFormatCurr(int format) {
        switch (format) {
            case 0:
                setFormat(FORMAT.JPEG);
                return;
            case 1:
                setFormat(FORMAT.PDF);
                return;
            default:
                return;
        }
    }

    public void setFormat(FORMAT format) {
        this.in_format = format.name();
    }

    public FORMAT getFormat() {
        for (FORMAT format : FORMAT.values()) {
            if (this.in_format.equals(format.name())) {
                return format;
            }
        }
        return null;
    }

    public int getScanDuplexType() {
        return this.in_supported_duplex_;
    }

    /**
     * Book mode wins first: a duplex capability of 1, or bit 0 set in feed_select, returns BOOK.
     * For example, feed_select 3 gives BOOK even with duplex enabled.
     */
    public Mfp.MODE getScanTypeParams(byte feed_select) {
        if (getScanDuplexType() == 1) {
            return Mfp.MODE.BOOK;
        }
        if ((feed_select & 1) == 1) {
            return Mfp.MODE.BOOK;
        }
        // Two-sided ADF needs both a duplex side chosen and a capability of 3. For example,
        // ENABLE_LONG with capability 3 gives BOTH_ADF, but with capability 2 it gives ADF.
        BOTHSIDE bothside = getBothside();
        return ((bothside == BOTHSIDE.ENABLE_LONG || bothside == BOTHSIDE
                .ENABLE_SHORT) && getScanDuplexType() == 3) ? Mfp.MODE.BOTH_ADF :
                Mfp.MODE.ADF;
    }

    /**
     * Both ADF modes give 2; BOOK and any other value, including null, give 1.
     */
    public byte setScannerType(Mfp.MODE scantype) {
        return (scantype == Mfp.MODE.ADF || scantype == Mfp.MODE.BOTH_ADF) ? (byte) 2
                : (byte) 1;
    }

    /**
     * Only BOTH_ADF scans two sides and gives 3; every other mode gives 1.
     */
    public byte setScanSide(Mfp.MODE scantype) {
        return (scantype == Mfp.MODE.BOTH_ADF) ? (byte) 3 : (byte) 1;
    }

    /**
     * The test passes for any mode other than GRAY, so RGB gives 8 and GRAY gives 4.
     * setBitsPerPixel uses the same test to give 24 or 8.
     */
    public byte setImageMode() {
        COLORMODE colormode = getColormode();
        return (colormode == COLORMODE.RGB || colormode != COLORMODE.GRAY) ?
                (byte) 8
                : (byte) 4;
    }

    public byte setBitsPerPixel() {
        COLORMODE colormode = getColormode();
        return (colormode == COLORMODE.RGB || colormode != COLORMODE.GRAY) ?
                (byte) 24
                : (byte) 8;
    }

    /**
     * in_type only ever holds PHOTO or TEXT, so this returns 0 for every instance built by the
     * constructor.
     */
    public byte setBaseColorRemoval() {
        TYPE type = getType();
        return (type == TYPE.PHOTO || type == TYPE.TEXT) ? (byte) 0 : (byte) 1;
    }

    public byte setDocumentType() {
        return (getType() == TYPE.PHOTO) ? (byte) 2 : (byte) 1;
    }

    /**
     * getResolution always yields DPI300, so this returns 33068. Any resolution not listed falls
     * to the same value as DPI150.
     */
    public int setScanningResolution() {
        RES dpi = getResolution();
        return (dpi == RES.DPI150) ? 32918 : (dpi == RES.DPI300) ? 33068 :
                (dpi == RES.DPI75) ? 32843 : (dpi == RES.DPI600) ? 33368 :
                        32918;
    }

    /**
     * The offset centres the ADF page inside the full book width along X. BOOK mode and the Y axis
     * both start at 0.
     */
    public long setInitialpositionofWindow(Mfp.MODE scantype, Mfp.POS pos) throws
            MpScannerException {
        long initialpositionValue = 0;
        if (Mfp.MODE.BOOK == scantype) {
            initialpositionValue = 0;
        } else {
            if (pos == Mfp.POS.Y) {
                initialpositionValue = 0;
            } else {
                // Integer halving of the width difference. At 300 dpi, A4 gives (2552 - 2480) / 2
                // = 36 and LETTER gives (2552 - 2550) / 2 = 1.
                initialpositionValue = (getScansize(SIZE.BOOKALL,
                        getResolution(), pos) -
                        getScansize(getADFSize(), getResolution(),
                                pos)) / 2;
            }
        }
        return initialpositionValue;
    }

    /**
     * BOOK mode reads the book size and every other mode reads the ADF size. For example, A4 on
     * the Y axis at 300 dpi returns 3507.
     */
    public long setWindow(Mfp.MODE scantype, Mfp.POS pos) throws MpScannerException {
        SIZE size;
        if (Mfp.MODE.BOOK == scantype) {
            size = getBookSize();
        } else {
            size = getADFSize();
        }
        return getScansize(size, getResolution(), pos);
    }

    public int setDataFormat() {
        return 33280;
    }

    /**
     * Every branch yields DPI300, so the resolution is 300 dpi whatever the type. All table
     * lookups therefore use the second column.
     */
    private RES getResolution() {
        RES res = RES.DPI300;
        TYPE type = getType();
        if (type == TYPE.PHOTO) {
            res = RES.DPI300;
        } else if (type == TYPE.TEXT) {
            res = RES.DPI300;
        }
        return res;
    }

    private int getScansize(SIZE size, RES resolution, Mfp.POS pos) throws
            MpScannerException {
        int sizeidx = 0;
        int residx = 0;
        int posidx = 0;
        // The first index follows SIZE order from BOOKALL to LEGAL, the second follows RES order,
        // and the third is X then Y. LEGAL at DPI9600 holds -1 on both axes.
        int scanSizes[][][] = {
                {{1276, 1754}, {2552, 3508}, {638, 877}, {5104, 7016},
                        {81664, 112256}},
                {{537, 324}, {1074, 649}, {268, 162}, {
                        2149, 1299},
                        {34394, 20787}},
                {{750, 525}, {1500, 1051}, {375, 262}, {
                        3000, 2102},
                        {48000, 33638}},
                {{525, 750}, {1051, 1500}, {262, 375}, {
                        2102, 3000},
                        {33638, 48000}},
                {{900, 600}, {1800, 1200}, {450, 300}, {
                        3600, 2400},
                        {57600, 38400}},
                {{600, 900}, {1200, 1800}, {300, 450}, {
                        2400, 3600},
                        {38400, 57600}},
                {{874, 590}, {1748, 1181}, {437, 295}, {
                        3496, 2362},
                        {55937, 37795}},
                {{590, 874}, {1181, 1748}, {295, 437}, {
                        2362, 3496},
                        {37795, 55937}},
                {{1051, 750}, {2102, 1500}, {525, 375}, {
                        4204,
                        3000}, {67276, 48000}},
                {{750, 1051}, {1500, 2102}, {375, 525}, {
                        3000,
                        4204}, {48000, 67276}},
                {
                        {874, 1240}, {1748, 2480}, {437, 620}, {
                        3496,
                        4960}, {55937, 79370}},
                {{1074, 1517}, {2149, 3035}, {537, 758}, {
                        4299,
                        6070}, {68787, 97134}},
                {{1240, 1753}, {2480, 3507}, {620, 876}, {
                        4960,
                        7015}, {79370, 112252}},
                {{825, 1275}, {1650, 2550}, {412, 637}, {
                        3300,
                        5100}, {52800, 81600}},
                {
                        {1275, 1650}, {2550, 3300}, {637, 825}, {
                        5100,
                        6600}, {81600, 105600}},
                {{1275, 2100}, {2550, 4200}, {637, 1050}, {
                        5100,
                        8400}, {-1, -1}},};
        // sizeidx equals the SIZE ordinal for BOOKALL through LEGAL, so adding a size needs both a
        // table row and a branch here. NOT_SUPPORTED and null throw MpScannerException.
        if (size == SIZE.BOOKALL) {
            sizeidx = 0;
        } else if (size == SIZE.CARD) {
            sizeidx = 1;
        } else if (size == SIZE.LAND_L) {
            sizeidx = 2;
        } else if (size == SIZE.PORT_L) {
            sizeidx = 3;
        } else if (size == SIZE.LAND_4x6) {
            sizeidx = 4;
        } else if (size == SIZE.PORT_4x6) {
            sizeidx = 5;
        } else if (size == SIZE.LAND_HAGAKI) {
            sizeidx = 6;
        } else if (size == SIZE.PORT_HAGAKI) {
            sizeidx = 7;
        } else if (size == SIZE.LAND_2L) {
            sizeidx = 8;
        } else if (size == SIZE.PORT_2L) {
            sizeidx = 9;
        } else if (size == SIZE.A5) {
            sizeidx = 10;
        } else if (size == SIZE.B5) {
            sizeidx = 11;
        } else if (size == SIZE.A4) {
            sizeidx = 12;
        } else if (size == SIZE.STATEMENT) {
            sizeidx = 13;
        } else if (size == SIZE.LETTER) {
            sizeidx = 14;
        } else if (size == SIZE.LEGAL) {
            sizeidx = 15;
        } else {
            throw new MpScannerException("unsupported");
        }
        // residx equals the RES ordinal, matching the column order of scanSizes.
        if (resolution == RES.DPI150) {
            residx = 0;
        } else if (resolution == RES.DPI300) {
            residx = 1;
        } else if (resolution == RES.DPI75) {
            residx = 2;
        } else if (resolution == RES.DPI600) {
            residx = 3;
        } else if (resolution == RES.DPI9600) {
            residx = 4;
        } else {
            throw new MpScannerException("unsupported");

        }
        if (pos == Mfp.POS.X) {
            posidx = 0;
        } else if (pos == Mfp.POS.Y) {
            posidx = 1;
        } else {
            throw new MpScannerException("unsupported");
        }
        // For example, A4 at DPI300 on the Y axis reads scanSizes[12][1][1], which is 3507.
        return scanSizes[sizeidx][residx][posidx];
    }

    /**
     * get resolution for PDF
     *
     * @return resolution(default 300)
     */
    public int getResolution4PDF() {
        // DPI9600 has no branch and keeps the default of 300. Since getResolution is fixed at
        // DPI300, the result is 300 in practice.
        int res = 300;
        RES dpi = getResolution();
        if (dpi == RES.DPI150) {
            res = 150;
        } else if (dpi == RES.DPI300) {
            res = 300;
        } else if (dpi == RES.DPI600) {
            res = 600;
        } else if (dpi == RES.DPI75) {
            res = 75;
        }
        return res;
    }

    /**
     * get scan size (x or y) for PDF
     *
     * @param scantype scan type
     * @param pos      x or y
     * @return scan size
     * @throws MpScannerException Exception
     */
    public int getCurrSize4PDF(Mfp.MODE scantype, Mfp.POS pos) throws
            MpScannerException {
        // ADF and BOTH_ADF read the ADF size; BOOK and any other mode, including null, read the
        // book size.
        SIZE sizeParam = ((scantype == Mfp.MODE.ADF || scantype == Mfp.MODE.BOTH_ADF) ?
                getADFSize() : getBookSize());
        return getScansize(sizeParam, getResolution(), pos);
    }

    public enum TYPE {
        PHOTO,
        TEXT
    }

    public enum COLORMODE {
        RGB,
        GRAY
    }

    public enum BOTHSIDE {
        DISABLE,
        ENABLE_SHORT,
        ENABLE_LONG
    }

    /**
     * The order of the constants from BOOKALL to LEGAL must match the rows of the table in
     * getScansize.
     */
    public enum SIZE {
        BOOKALL,
        CARD,
        LAND_L,
        PORT_L,
        LAND_4x6,
        PORT_4x6,
        LAND_HAGAKI,
        PORT_HAGAKI,
        LAND_2L,
        PORT_2L,
        A5,
        B5,
        A4,
        STATEMENT,
        LETTER,
        LEGAL,
        NOT_SUPPORTED
    }

    public enum FORMAT {
        JPEG,
        PDF
    }

    /**
     * The order of the constants must match the resolution columns of the table in getScansize.
     */
    private enum RES {
        DPI150,
        DPI300,
        DPI75,
        DPI600,
        DPI9600
    }

    /**
     * Holds the constants of SIZE except B5, A4 and LETTER.
     */
    public enum SIZE_UNDER_A5 {
        BOOKALL,
        CARD,
        LAND_L,
        PORT_L,
        LAND_4x6,
        PORT_4x6,
        LAND_HAGAKI,
        PORT_HAGAKI,
        LAND_2L,
        PORT_2L,
        A5,
        STATEMENT,
        LEGAL,
        NOT_SUPPORTED
    }
}
