package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

/**
 * Print settings of a photo/document printer, in CLSS ids; 65535 is unset.
 * IjCsPrinter saves them through SaveFunction.
 */
public class CsPrintSettings {

    private int mCopies = 1;
    private int mSize = 65535;
    private int mMedia = 65535;
    private int mBorder = 65535;
    private int mColor = 65535;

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
}
