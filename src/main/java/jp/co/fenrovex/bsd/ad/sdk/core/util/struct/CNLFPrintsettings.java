package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Plain holder of page and margin settings. Every field is public and may be written directly as
 * well as through set() and the margin setters.
 */
public class CNLFPrintsettings {

    public long imagePixelWidth; // Image size width (Pitch of printer)
    public long imagePixelHeight; // Image size height (Pitch of printer)
    public int paperSizeType; // Paper size type
    public int paperSize; // Paper size
    public int borderless; // Borderless
    public long dpi; // Resolution
    public long rollPaperWidth; // Roll paper width
    public int rotateManual;// 0:none 1:left 2:right
    public boolean autoRotateSet; // rotate
    public long customPaperHeightMin;// custom paper minimum height
    public long customPaperHeightMax;// custom paper maximum height
    public long customPaperWidthMin;// custom paper minimum width
    public long customPaperWidthMax;// custom paper maximum width
    public long marginBorderTop;// the margin border top
    public long marginBorderLeft;// the margin border left
    public long marginBorderBottom;// the margin border bottom
    public long marginBorderRight;// the margin border right
    public int marginBorderlessTop;// the margin borderless top
    public int marginBorderlessLeft;// the margin borderless left
    public int marginBorderlessBottom;// the margin borderless bottom
    public int marginBorderlessRight;// the margin borderless right

    /**
     * Fields hold the init() values from construction on, so none starts at the Java zero default.
     */
    public CNLFPrintsettings() {
        init();
    }

    /**
     * initialize
     */
    public void init() {
        // Each long field starts at 0xFFFFFFFFL (4294967295), the largest unsigned 32-bit value.
        // paperSize, borderless and rotateManual start at 0xFFFF (65535), so rotateManual begins
        // outside its 0 to 2 range.
        long[] marginValue = { 0xFFFFFFFFL, 0xFFFFFFFFL, 0xFFFFFFFFL, 0xFFFFFFFFL};
        // Borderless margins are int, where 0xFFFFFFFF would read as -1, so they start at
        // Integer.MAX_VALUE instead.
        int[] marginMaxValue = { 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF, 0x7FFFFFFF};
        set(0xFFFFFFFFL, 0xFFFFFFFFL, CNLF_Define.CNLF_PAPERSIZE_TYPE_MAX,
                0xFFFF, 0xFFFF, 0xFFFFFFFFL, 0xFFFFFFFFL, 0xFFFF, false, 0xFFFFFFFFL,
                0xFFFFFFFFL, 0xFFFFFFFFL, 0xFFFFFFFFL, marginValue, marginMaxValue);
    }

    /**
     * Setting of print
     * 
     * @param inImagePixelWidth
     *            Image size width (Pitch of printer)
     * @param inImagePixelHeight
     *            Image size height (Pitch of printer)
     * @param inPaperSizeType
     *            Paper size type
     * @param inPaperSize
     *            Paper size
     * @param inBorderless
     *            Borderless
     * @param inDpi
     *            Resolution
     * @param inRollPaperWidth
     *            Roll paper width
     * @param inRotateManual
     *            0:none 1:left 2:right
     * @param inAutoRotateSet
     *            rotate
     * @param inCustomPaperHeightMin
     *            custom paper min
     * @param inCustomPaperHeightMax
     *            custom paper max
     * @param inCustomPaperWidthMin
     *            custom paper min
     * @param inCustomPaperWidthMax
     *            custom paper max
     * @param inMarginBorder
     *            margin border
     * @param inMarginBorderless
     *            margin borderless
     */
    public void set(long inImagePixelWidth, long inImagePixelHeight,
            int inPaperSizeType, int inPaperSize, int inBorderless,
            long inDpi, long inRollPaperWidth, int inRotateManual,
            boolean inAutoRotateSet, long inCustomPaperHeightMin,
            long inCustomPaperHeightMax, long inCustomPaperWidthMin,
            long inCustomPaperWidthMax, long[] inMarginBorder,
            int[] inMarginBorderless) {

        imagePixelWidth = inImagePixelWidth;
        imagePixelHeight = inImagePixelHeight;
        paperSizeType = inPaperSizeType;
        paperSize = inPaperSize;
        borderless = inBorderless;
        dpi = inDpi;
        rollPaperWidth = inRollPaperWidth;
        rotateManual = inRotateManual;
        autoRotateSet = inAutoRotateSet;
        customPaperHeightMin = inCustomPaperHeightMin;
        customPaperHeightMax = inCustomPaperHeightMax;
        customPaperWidthMin = inCustomPaperWidthMin;
        customPaperWidthMax = inCustomPaperWidthMax;
        // The arrays are copied element by element, so later changes to the caller's arrays do not
        // reach this object. A null array, or one whose length is not four, leaves the previous
        // margins in place.
        setMarginBorder(inMarginBorder);
        setMarginBorderless(inMarginBorderless);
    }

    /**
     * Setting margin border
     * 
     * @param inTop
     *            top
     * @param inLeft
     *            left
     * @param inBottom
     *            bottom
     * @param inRight
     *            right
     */
    public void setMarginBorder(long inTop, long inLeft, long inBottom,
            long inRight) {
        marginBorderTop = inTop;
        marginBorderLeft = inLeft;
        marginBorderBottom = inBottom;
        marginBorderRight = inRight;
    }

    /**
     * Setting margin borderless
     * 
     * @param inTop
     *            top
     * @param inLeft
     *            left
     * @param inBottom
     *            bottom
     * @param inRight
     *            right
     */
    public void setMarginBorderless(int inTop, int inLeft, int inBottom,
            int inRight) {
        marginBorderlessTop = inTop;
        marginBorderlessLeft = inLeft;
        marginBorderlessBottom = inBottom;
        marginBorderlessRight = inRight;
    }

    /**
     * Setting margin border
     * 
     * @param val
     *            the margin border values
     */
    public void setMarginBorder(long[] val) {
        // Order is top, left, bottom, right. Null or any length other than four is ignored without
        // error and keeps the current values.
        if (val != null) {
            if (val.length == 4) {
                marginBorderTop = val[0];
                marginBorderLeft = val[1];
                marginBorderBottom = val[2];
                marginBorderRight = val[3];
            }
        }
    }

    /**
     * Setting margin borderless
     * 
     * @param val
     *            the margin borderless values
     */
    public void setMarginBorderless(int[] val) {
        // Same rule as the long version: the order is top, left, bottom, right, and only an array
        // of exactly four is applied.
        if (val != null) {
            if (val.length == 4) {
                marginBorderlessTop = val[0];
                marginBorderlessLeft = val[1];
                marginBorderlessBottom = val[2];
                marginBorderlessRight = val[3];
            }
        }
    }

}
