/*
 * Holds one large-format print job's settings as plain fields, read and written through getters
 * and setters with no checks or conversion. The int id fields start at 65535 and the two long
 * fields at 0xFFFFFFFFL. That lets a caller set only the ids it needs and leave the rest marked
 * unset. Copies start at 1, the through mode at false, and the job key and the three names at
 * null.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

/**
 * Print settings of a large-format printer, in CLSS ids; 65535 (0xFFFFFFFF for the long values) is
 * unset. IjLfPrinter saves them through SaveFunction.
 */
public class LfPrintSettings {

    /**
     * This is the only count that starts at a real value instead of the unset marker. setCopies
     * checks no range, so 0 or a negative value is kept as given.
     */
    private int mCopies = 1;
    /**
     * This is the paper size id. It and the border, colour, quality, input bin, resolution and
     * mismatch ids stay at 65535 until a value is stored in them.
     */
    private int mSize = 65535;
    private int mBorder = 65535;
    private int mColor = 65535;
    private int mQuality = 65535;
    private int mInputBin = 65535;
    /**
     * The L suffix keeps the unset value at 4294967295 in a long; a plain 0xFFFFFFFF int literal
     * would be -1.
     */
    private long mSpotcolorFilter = 0xFFFFFFFFL;
    private int mResolution = 65535;
    /** Width of the loaded roll (unit : 1/100 mm). */
    private long mRollPaperWidth = 0xFFFFFFFFL;
    /** The page is sent as is, without fitting it to the paper. */
    private boolean mThroughMode;
    private int mMismatchMode = 65535;
    /**
     * The job key and the three names start as null, and their getters hand back whatever the
     * fields hold, null included.
     */
    private String mJobKey;
    private String mJobName;
    private String mUserName;
    private String mComputerName;

    public int getCopies() {
        return mCopies;
    }

    public void setCopies(int copies) {
        mCopies = copies;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getBorder() {
        return mBorder;
    }

    public void setBorder(int border) {
        mBorder = border;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public int getInputBin() {
        return mInputBin;
    }

    public void setInputBin(int inputBin) {
        mInputBin = inputBin;
    }

    public long getSpotcolorFilter() {
        return mSpotcolorFilter;
    }

    public void setSpotcolorFilter(long spotcolorFilter) {
        mSpotcolorFilter = spotcolorFilter;
    }

    public int getResolution() {
        return mResolution;
    }

    public void setResolution(int resolution) {
        mResolution = resolution;
    }

    public long getRollPaperWidth() {
        return mRollPaperWidth;
    }

    /**
     * The width is stored as given, in 1/100 mm, with no range check; passing 0xFFFFFFFFL puts it
     * back to unset.
     */
    public void setRollPaperWidth(long rollPaperWidth) {
        mRollPaperWidth = rollPaperWidth;
    }

    /**
     * On a fresh instance this returns false, the boolean default.
     */
    public boolean getThroughMode() {
        return mThroughMode;
    }

    public int getMismatchMode() {
        return mMismatchMode;
    }

    public String getJobKey() {
        return mJobKey;
    }

    public String getJobName() {
        return mJobName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getComputerName() {
        return mComputerName;
    }
}
