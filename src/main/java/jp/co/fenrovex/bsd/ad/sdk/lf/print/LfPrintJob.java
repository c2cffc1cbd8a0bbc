package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLF_Define;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.lf.util.LfSettingUtil;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;

/**
 * PrintJob implementation for LFP printing
 * <p>
 * Lengths are in 1/100 mm, as in the printer's capabilities and status.
 * </p>
 */
public class LfPrintJob extends PrintJob {

    /** Resolution setting of 600 dpi (IjLfPrinter.setResolution). */
    private static final int RESOLUTION_600DPI = 1;
    private static final long DPI_600 = 600;
    private static final long UNSET = 0xFFFFFFFFL;
    /** Length of an inch (unit : 1/100 mm). */
    private static final long INCH = 2540;

    /* Context */
    private Context mContext;

    /* The printer, whose input bins give the margins and custom size ranges */
    private IjLfPrinter mPrinter;

    /* Applied print settings */
    private LfPrintSettings mPrintSettings;

    /* Pages; the worker appends the pages added while it prints */
    private List<PrintFile> mPrintFiles;

    /* Print area of the current page: width and height */
    private long mAreaWidth = UNSET;
    private long mAreaHeight = UNSET;

    private int mPrintMethod;
    private String mPrintCapabilityXml;
    private int mStartJobCommandType;
    private int mHostEnvironment;
    private int mApplicationId;
    private boolean mSupportsSetTimeCommand;
    private int mNextPageCommandCapability;
    private boolean mCanDeviceCopies;
    private int mJobExecutionMode = 65535;
    private int mJobExecutionTiming = 65535;
    private int mBoxNum = 65535;
    private int mTotalPageNum;

    /* Print worker */
    private LfpPrintWorker mPrintWorker;

    /**
     * Constructor
     *
     * @param context Context
     * @param protocol Which protocol to be communicated (3: port 9100)
     */
    public LfPrintJob(Context context, int protocol) {
        super(protocol);
        mContext = context;
    }

    @Override
    public int getStatus() {
        return mPrintWorker != null ? mPrintWorker.getStatus() : 1;
    }

    @Override
    public int getErrorCode() {
        return mPrintWorker != null ? mPrintWorker.getErrorCode() : 0;
    }

    @Override
    public String getSupportCode() {
        return mPrintWorker != null ? mPrintWorker.getSupportCode() : null;
    }

    public Context getContext() {
        return mContext;
    }

    public void setPrinter(IjLfPrinter printer) {
        mPrinter = printer;
    }

    public LfPrintSettings getPrintSettings() {
        return mPrintSettings;
    }

    public void setPrintSettings(LfPrintSettings printSettings) {
        mPrintSettings = printSettings;
    }

    public List<PrintFile> getPrintFiles() {
        return mPrintFiles;
    }

    public void setPrintFiles(List<PrintFile> files) {
        mPrintFiles = files;
    }

    public int getTotalPageNum() {
        return mTotalPageNum;
    }

    public void setTotalPageNum(int totalPageNum) {
        mTotalPageNum = totalPageNum;
    }

    public int getPrintMethod() {
        return mPrintMethod;
    }

    public void setPrintMethod(int printMethod) {
        mPrintMethod = printMethod;
    }

    public String getPrintCapabilityXml() {
        return mPrintCapabilityXml;
    }

    public void setPrintCapabilityXml(String printCapabilityXml) {
        mPrintCapabilityXml = printCapabilityXml;
    }

    public int getStartJobCommandType() {
        return mStartJobCommandType;
    }

    public void setStartJobCommandType(int startJobCommandType) {
        mStartJobCommandType = startJobCommandType;
    }

    public int getHostEnvironment() {
        return mHostEnvironment;
    }

    public void setHostEnvironment(int hostEnvironment) {
        mHostEnvironment = hostEnvironment;
    }

    public int getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(int applicationId) {
        mApplicationId = applicationId;
    }

    public boolean supportsSetTimeCommand() {
        return mSupportsSetTimeCommand;
    }

    public void setSupportsSetTimeCommand(boolean supportsSetTimeCommand) {
        mSupportsSetTimeCommand = supportsSetTimeCommand;
    }

    public int getNextPageCommandCapability() {
        return mNextPageCommandCapability;
    }

    public void setNextPageCommandCapability(int nextPageCommandCapability) {
        mNextPageCommandCapability = nextPageCommandCapability;
    }

    /**
     * @return true if the printer makes the copies (cf. IjLfPrinter.hasCapabilityCopies)
     */
    public boolean getCanDeviceCopies() {
        return mCanDeviceCopies;
    }

    public void setCanDeviceCopies(boolean canDeviceCopies) {
        mCanDeviceCopies = canDeviceCopies;
    }

    public int getJobExecutionMode() {
        return mJobExecutionMode;
    }

    public void setJobExecutionMode(int jobExecutionMode) {
        mJobExecutionMode = jobExecutionMode;
    }

    public int getJobExecutionTiming() {
        return mJobExecutionTiming;
    }

    public void setJobExecutionTiming(int jobExecutionTiming) {
        mJobExecutionTiming = jobExecutionTiming;
    }

    /**
     * @return the box of the printer's storage the job goes to (cf. IjLfPrinter.hasHdd)
     */
    public int getBoxNum() {
        return mBoxNum;
    }

    public void setBoxNum(int boxNum) {
        mBoxNum = boxNum;
    }

    /**
     * Sets the page settings of an image and checks them against the printer's input bin: its
     * margins, its custom paper width and height ranges, the roll width and the resolution.
     * The resulting print area goes into the CLSS settings of the page.
     * <ul>
     * <li>Fit roll width: the image fills the roll between the margins (borderless: beyond the
     * paper edges by the borderless margins).</li>
     * <li>Actual size: the image is printed at its size in the printer's pitch.</li>
     * <li>A paper size: the printer fits the image to the paper; no area is set.</li>
     * </ul>
     *
     * @param imageWidth  image width (pixels)
     * @param imageHeight image height (pixels)
     * @return 0 OK, -19 the paper size is out of the printer's range, -2 invalid settings
     */
    public int setPrintSizeAndArea(int imageWidth, int imageHeight) {
        mAreaWidth = UNSET;
        mAreaHeight = UNSET;
        int index = mPrinter.getInputBinIndex(mPrintSettings);
        if (index == 65535 || imageWidth <= 0 || imageHeight <= 0
                || mPrintSettings.getResolution() != RESOLUTION_600DPI) {
            return -2;
        }

        int size = mPrintSettings.getSize();
        int type = CNLF_Define.CNLF_PAPERSIZE_TYPE_STANDARD;
        if (size == LfSettingUtil.ROLL_FIT_EXPAND) {
            type = CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT;
        } else if (size == LfSettingUtil.ACTUAL_SIZE) {
            type = CNLF_Define.CNLF_PAPERSIZE_TYPE_ACTUAL;
        }
        long[] width = mPrinter.getCapPaperSizeCustomWidth(index);
        long[] height = mPrinter.getCapPaperSizeCustomHeight(index);
        CNLFPrintsettings page = new CNLFPrintsettings();
        page.set(imageWidth, imageHeight, type, size, mPrintSettings.getBorder() == 2 ? 1 : 0,
                DPI_600, mPrintSettings.getRollPaperWidth(), 0, false, height[0], height[1],
                width[0], width[1], mPrinter.getCapInputBinMarginBorder(index),
                mPrinter.getCapInputBinMarginBorderless(index));
        if (type == CNLF_Define.CNLF_PAPERSIZE_TYPE_STANDARD) {
            return 0;
        }

        // the margins around the area; borderless printing goes beyond the paper edges
        long sides = page.marginBorderLeft + page.marginBorderRight;
        long ends = page.marginBorderTop + page.marginBorderBottom;
        if (page.borderless == 1) {
            sides = -(page.marginBorderlessLeft + page.marginBorderlessRight);
            ends = -(page.marginBorderlessTop + page.marginBorderlessBottom);
        }
        if (page.rollPaperWidth <= 0 || page.rollPaperWidth == UNSET) {
            return -2;
        }
        if (page.rollPaperWidth < page.customPaperWidthMin || page.rollPaperWidth > page.customPaperWidthMax) {
            return -19;
        }

        long areaWidth;
        long areaHeight;
        if (type == CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT) {
            areaWidth = page.rollPaperWidth - sides;
            areaHeight = areaWidth * page.imagePixelHeight / page.imagePixelWidth;
        } else {
            areaWidth = page.imagePixelWidth * INCH / page.dpi;
            areaHeight = page.imagePixelHeight * INCH / page.dpi;
            if (areaWidth + sides > page.rollPaperWidth) {
                return -19;
            }
        }
        long paperLength = areaHeight + ends;
        if (paperLength < page.customPaperHeightMin || paperLength > page.customPaperHeightMax) {
            return -19;
        }
        mAreaWidth = areaWidth;
        mAreaHeight = areaHeight;
        return 0;
    }

    /**
     * Convert the print settings to CLSSPrintSettingsInfo class.
     * @return The CLSSPrintSettingsInfo class.
     */
    public CLSSPrintSettingsInfo getClssPrintSettings() {
        CLSSPrintSettingsInfo clssPrintSettings = new CLSSPrintSettingsInfo();
        clssPrintSettings.papersize = mPrintSettings.getSize();
        clssPrintSettings.borderlessprint = mPrintSettings.getBorder();
        clssPrintSettings.colormode = mPrintSettings.getColor();
        clssPrintSettings.printquality = mPrintSettings.getQuality();
        clssPrintSettings.inputbin = mPrintSettings.getInputBin();
        clssPrintSettings.resolution = mPrintSettings.getResolution();
        clssPrintSettings.spotcolorfilter = mPrintSettings.getSpotcolorFilter();
        clssPrintSettings.rollpaperwidth = mPrintSettings.getRollPaperWidth();
        clssPrintSettings.printareawidth = mAreaWidth;
        clssPrintSettings.printareaheight = mAreaHeight;
        return clssPrintSettings;
    }

    @Override
    public int startPrint(PrintCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        if (mPrintWorker != null) {
            throw new IllegalStateException("this method can be invoked only once");
        }
        if (getProtocol() != ProtocolType.PORT9100) {
            throw new IllegalStateException("Unknown protocol " + getProtocol());
        }
        mPrintWorker = new LfpPrintWorker(this);
        return mPrintWorker.startPrint(callback);
    }

    @Override
    public int stopPrint() {
        if (mPrintWorker != null) {
            return mPrintWorker.stopPrint();
        }
        return -1;
    }

    /**
     * Adds a page: to the job's list, which a running worker prints from.
     */
    @Override
    public void addPrintPage(PrintFile file) {
        if (mPrintWorker != null) {
            mPrintWorker.addPrintPage(file);
        } else {
            mPrintFiles.add(file);
        }
    }
}
