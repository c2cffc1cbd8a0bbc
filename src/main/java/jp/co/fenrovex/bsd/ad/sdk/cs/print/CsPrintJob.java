package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.ProtocolType;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;

/**
 * PrintJob implementation for CS printing
 *
 */
public class CsPrintJob extends PrintJob {

    /* Context */
    private Context mContext;

    /* Applied print settings */
    private CsPrintSettings mPrintSettings;

    /**
     * Null until setPrintFiles() is called. addPrintFile() adds to this list, so it must first be
     * given a modifiable list.
     */
    private List<PrintFile> mPrintFiles;

    /* Print Method */
    private int mPrintMethod;

    /* Indicates whether startPrint() was called or not */
    private boolean mIsStarted;

    /* Whether this job is fast mode or not */
    private boolean mIsFastMode;

    /* Print worker */
    private PrintWorker mPrintWorker;

    /* Printer's capability information */
    private String mPrintCapabilityXml;

    /* StartJob Command Type */
    private int mStartJobCommandType;

    /* HostEnvironment Command Data */
    private int mHostEnvironment;

    /* SetTime Command Support */
    private boolean mSupportsSetTimeCommand;

    /* NextPage Command Data */
    private int mNextPageCommandCapability;

    /* DiscGuide Command Data */
    private int mDiscGuideCommandCapability;

    /* DiscPrintPreparation Command Data */
    private int mDiscPrintPreparationCommandCapability;

    /* MediaDetection Command Support*/
    private boolean mSupportsMediaDetectionCommand;

    /* Total Page Number of Print Job */
    private int mTotalPageNum;

    /* Application ID */
    private int mApplicationId;

    /* Interface Type */
    private int mInterfaceType;

    /**
     * Constructor
     * 
     * @param context Context
     * @param protocol Which protocol to be communicated
     */
    public CsPrintJob(Context context, int protocol) {
        super(protocol);
        mContext = context;
    }

    /**
     * Reports 1 until startPrint() has created a worker. After that the worker's status is
     * returned.
     */
    @Override
    public int getStatus() {
        if (mPrintWorker != null) {
            return mPrintWorker.getStatus();
        } else {
            return 1;
        }
    }

    /**
     * Reports 0 until a worker exists.
     */
    @Override
    public int getErrorCode() {
        if (mPrintWorker != null) {
            return mPrintWorker.getErrorCode();
        } else {
            return 0;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public CsPrintSettings getPrintSettings() {
        return mPrintSettings;
    }

    public void setPrintSettings(CsPrintSettings printSettings) {
        mPrintSettings = printSettings;
    }

    public List<PrintFile> getPrintFiles() {
        return mPrintFiles;
    }

    public void setPrintFiles(List<PrintFile> files) {
        mPrintFiles = files;
    }

    /**
     * Pages added after startPrint() are handed to the running worker, which adds them to the
     * list it shares with this job. Earlier ones are only stored in the list.
     */
    public void addPrintFile(PrintFile file) {
        if (mPrintWorker != null) {
            mPrintWorker.addPrintPage(file);
        } else {
            mPrintFiles.add(file);
        }
    }

    /**
     * @return the printMethod
     */
    public int getPrintMethod() {
        return mPrintMethod;
    }

    /**
     * @param printMethod the printMethod to set
     */
    public void setPrintMethod(int printMethod) {
        this.mPrintMethod = printMethod;
    }

    /**
     * @return the printCapabilityXml
     */
    public String getPrintCapabilityXml() {
        return mPrintCapabilityXml;
    }

    /**
     * @param printCapabilityXml the printCapabilityXml to set
     */
    public void setPrintCapabilityXml(String printCapabilityXml) {
        this.mPrintCapabilityXml = printCapabilityXml;
    }

    /**
     * @return the startJobCommandType
     */
    public int getStartJobCommandType() {
        return mStartJobCommandType;
    }

    /**
     * @param startJobCommandType the startJobCommandType to set
     */
    public void setStartJobCommandType(int startJobCommandType) {
        this.mStartJobCommandType = startJobCommandType;
    }

    /**
     * @return the hostEnvironment
     */
    public int getHostEnvironment() {
        return mHostEnvironment;
    }

    /**
     * @param hostEnvironment the hostEnvironment to set
     */
    public void setHostEnvironment(int hostEnvironment) {
        this.mHostEnvironment = hostEnvironment;
    }

    /**
     * @return the supportsSetTimeCommand
     */
    public boolean supportsSetTimeCommand() {
        return mSupportsSetTimeCommand;
    }

    /**
     * @param supportsSetTimeCommand the supportsSetTimeCommand to set
     */
    public void setSupportsSetTimeCommand(boolean supportsSetTimeCommand) {
        this.mSupportsSetTimeCommand = supportsSetTimeCommand;
    }

    /**
     * @return the nextPageCommandCapability
     */
    public int getNextPageCommandCapability() {
        return mNextPageCommandCapability;
    }

    /**
     * @param nextPageCommandCapability the nextPageCommandCapability to set
     */
    public void setNextPageCommandCapability(int nextPageCommandCapability) {
        this.mNextPageCommandCapability = nextPageCommandCapability;
    }

    /**
     * @return the mDiscGuideCommandCapability
     */
    public int getDiscGuideCommandCapability() {
        return mDiscGuideCommandCapability;
    }

    /**
     * @param discGuideCommandCapability the discGuideCommandCapability to set
     */
    public void setDiscGuideCommandCapability(int discGuideCommandCapability) {
        this.mDiscGuideCommandCapability = discGuideCommandCapability;
    }

    /**
     * @return the discPrintPreparationCommandCapability
     */
    public int getDiscPrintPreparationCommandCapability() {
        return mDiscPrintPreparationCommandCapability;
    }

    /**
     * @param discPrintPreparationCommandCapability the discPrintPreparationCommandCapability to set
     */
    public void setDiscPrintPreparationCommandCapability(int discPrintPreparationCommandCapability) {
        this.mDiscPrintPreparationCommandCapability = discPrintPreparationCommandCapability;
    }

    /**
     * @return the supportsMediaDetectionCommand
     */
    public boolean supportsMediaDetectionCommand() {
        return mSupportsMediaDetectionCommand;
    }

    /**
     * @param supportsMediaDetectionCommand the supportsMediaDetectionCommand to set
     */
    public void setSupportsMediaDetectionCommand(boolean supportsMediaDetectionCommand) {
        this.mSupportsMediaDetectionCommand = supportsMediaDetectionCommand;
    }

    /**
     * @return the applicationId
     */
    public int getApplicationId() {
        return mApplicationId;
    }

    /**
     * @param applicationId the applicationId to set
     */
    public void setApplicationId(int applicationId) {
        this.mApplicationId = applicationId;
    }
    
    /**
     * @return the mInterfaceType
     */
    public int getInterfaceType() {
        return mInterfaceType;
    }

    /**
     * @param interfaceType the interfaceType to set
     */
    public void setInterfaceType(int interfaceType) {
        this.mInterfaceType = interfaceType;
    }

    /**
     * Convert the print settings to CLSSPrintSettingsInfo class.
     * @return The CLSSPrintSettingsInfo class.
     */
    public CLSSPrintSettingsInfo getClssPrintSettings() {
        
        CLSSPrintSettingsInfo clssPrintSettings = new CLSSPrintSettingsInfo();
        
        // 4294967295L equals 0xFFFFFFFFL, the same all-ones 32-bit value that
        // CNLFPrintsettings.init() uses for its long fields.
        long left = 4294967295L;
        long brt = 4294967295L;
        
        // Argument order must match CLSSPrintSettingsInfo.set(). Only the getter arguments depend
        // on mPrintSettings; the rest are the same constants on every call. setPrintSettings()
        // must have been called first, or this throws NullPointerException.
        clssPrintSettings.set(mPrintSettings.getSize(),
                mPrintSettings.getMedia(),
                mPrintSettings.getBorder(),
                mPrintSettings.getColor(),
                mPrintSettings.getDuplex(),
                mPrintSettings.getQuality(),
                mPrintSettings.getInputBin(),
                mPrintSettings.getPaperGap(),
                mPrintSettings.getLoadMediaType(),
                mPrintSettings.getMultiTrayType(),
                mPrintSettings.getMultiTrayPos(),
                65535,
                65535,
                65535,
                mPrintSettings.getPrintColorModeIntent(),
                65535,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                4294967295L,
                4294967295L,
                65535,
                65535,
                65535,
                65535,
                65535,
                65535,
                brt, left,
                mPrintSettings.getImagecorrection(),
                mPrintSettings.getSharpness(),
                mPrintSettings.getPrintscaling(),
                mPrintSettings.getBorderlessextension(),
                4294967295L
        );
        
        return clssPrintSettings;
    }
    
    @Override
    public int startPrint(PrintCallback callback) {
        // The null check comes before the started flag, so a call rejected here does not use up
        // the single allowed start.
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        if (mIsStarted) {
            // this method can be invoked only once
            throw new IllegalStateException("this method can be invoked only once");
        }
        // The flag is set before the worker is chosen. An unknown protocol therefore still marks
        // the job started, and any later call fails with IllegalStateException.
        mIsStarted = true;

        // Interface type 1 selects the USB worker regardless of protocol. Otherwise only BJNP and
        // PORT9100 are accepted.
        if (getInterfaceType() == 1) {
            // Print with USB
            mPrintWorker = new UsbPrintWorker(this);
        } else {
            switch (getProtocol()) {
                case ProtocolType.BJNP:
                    mPrintWorker = new BjnpPrintWorker(this);
                    break;
                case ProtocolType.PORT9100:
                    mPrintWorker = new Cnmpu2PrintWorker(this);
                    break;
                default:
                    // the invalid protocol specified
                    throw new IllegalStateException("Unknown protocol " + getProtocol());
            }
        }
        
        // mPrintWorker is assigned before its startPrint() runs, so getStatus(), stopPrint() and
        // getSupportCode() delegate to it from then on.
        return mPrintWorker.startPrint(callback);
    }

    @Override
    public int stopPrint() {
        // Returns -1 when printing was never started.
        if (mPrintWorker != null) {
            return mPrintWorker.stopPrint();
        }
        return -1;
    }

    @Override
    public String getSupportCode() {
        // Returns null until a worker exists.
        if (mPrintWorker != null) {
            return mPrintWorker.getSupportCode();
        }
        return null;
    }

    /**
     * @param isFastMode the isFastMode to set
     */
    public void setIsFastMode(boolean isFastMode) {
        this.mIsFastMode = isFastMode;
    }

    /**
     * @return the isFastMode
     */
    public boolean getIsFastMode() {
        return mIsFastMode;
    }

    /**
     * Set the total page number
     * @param totalPageNum the total page number
     */
    public void setTotalPageNum(int totalPageNum) {
        this.mTotalPageNum = totalPageNum;
    }

    /**
     * Get the total page number
     * @return the total page number
     */
    public int getTotalPageNum() {
        return mTotalPageNum;
    }

    @Override
    public void addPrintPage(PrintFile file) {
        // Adds the page to this job, and also to the PrintWorker once it has been created.
        super.addPrintPage(file);
        
        // Unlike addPrintFile(), this does not add the page to mPrintFiles.
        if (mPrintWorker != null) {
            mPrintWorker.addPrintPage(file);
        }
    }
}
