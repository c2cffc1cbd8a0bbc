/*
 * Holds seventeen integer settings, each with a plain getter and setter that do no checks; copies
 * start at 1 and every other setting at 65535.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

/**
 * Print settings of a photo/document printer, in CLSS ids; 65535 is unset.
 * IjCsPrinter saves them through SaveFunction.
 */
public class CsPrintSettings {

    /**
     * Starts at 1, so a fresh object prints one copy. UsbPrintWorker's copy loop sends no pages
     * for 0 or less.
     */
    private int mCopies = 1;
    /**
     * IjCsPrinter.applyDefaultFunctionSettings fills size, media, border and colour, and sets
     * copies to 1. The other settings keep 65535 unless set elsewhere.
     */
    private int mSize = 65535;
    private int mMedia = 65535;
    private int mBorder = 65535;
    private int mColor = 65535;
    /**
     * UsbPrintWorker treats 1 and 65535 as one-sided; any other value makes it pad an odd page
     * count with a blank page.
     */
    private int mDuplex = 65535;
    /**
     * Left at 65535 by applyDefaultFunctionSettings, like every setting below.
     */
    private int mQuality = 65535;
    private int mInputBin = 65535;
    private int mPaperGap = 65535;
    private int mLoadMediaType = 65535;
    private int mMultiTrayType = 65535;
    private int mMultiTrayPos = 65535;
    private int mPrintColorModeIntent = 65535;
    private int mImagecorrection = 65535;
    private int mSharpness = 65535;
    private int mPrintscaling = 65535;
    private int mBorderlessextension = 65535;

    public int getCopies() {
        return mCopies;
    }

    public void setCopies(int copies) {
        // Stored as given, with no range check.
        mCopies = copies;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getMedia() {
        return mMedia;
    }

    public void setMedia(int media) {
        mMedia = media;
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

    public int getDuplex() {
        return mDuplex;
    }

    public void setDuplex(int duplex) {
        // Any value other than 1 and 65535 switches the USB worker to duplex sheet counting, which
        // reports a sheet every second page.
        mDuplex = duplex;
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

    public int getPaperGap() {
        return mPaperGap;
    }

    public void setPaperGap(int paperGap) {
        mPaperGap = paperGap;
    }

    public int getLoadMediaType() {
        return mLoadMediaType;
    }

    public void setLoadMediaType(int loadMediaType) {
        mLoadMediaType = loadMediaType;
    }

    public int getMultiTrayType() {
        return mMultiTrayType;
    }

    public void setMultiTrayType(int multiTrayType) {
        mMultiTrayType = multiTrayType;
    }

    public int getMultiTrayPos() {
        return mMultiTrayPos;
    }

    public void setMultiTrayPos(int multiTrayPos) {
        mMultiTrayPos = multiTrayPos;
    }

    public int getPrintColorModeIntent() {
        return mPrintColorModeIntent;
    }

    public void setPrintColorModeIntent(int printColorModeIntent) {
        mPrintColorModeIntent = printColorModeIntent;
    }

    public int getImagecorrection() {
        return mImagecorrection;
    }

    public void setImagecorrection(int imagecorrection) {
        mImagecorrection = imagecorrection;
    }

    public int getSharpness() {
        return mSharpness;
    }

    public void setSharpness(int sharpness) {
        mSharpness = sharpness;
    }

    public int getPrintscaling() {
        return mPrintscaling;
    }

    public void setPrintscaling(int printscaling) {
        mPrintscaling = printscaling;
    }

    public int getBorderlessextension() {
        return mBorderlessextension;
    }

    public void setBorderlessextension(int borderlessextension) {
        // Stored as given; 65535 restores the unset state.
        mBorderlessextension = borderlessextension;
    }
}
