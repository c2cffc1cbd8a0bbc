package jp.co.fenrovex.bsd.ad.sdk.core.printer;

/**
 * The scan settings of a printer, as codes (read by ScanParams).
 */
public class ScanSettings {

    private int mType;
    private int mColor;
    private int mPaperSizeForBookListType;
    private int mPaperSizeForBook;
    private int mPaperSizeForAdf;
    private int mDuplex;
    private int mFormat;

    /** @return document type: 0 text, 1 photo */
    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    /** @return colour: 0 colour, 1 grey */
    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /** @return which codes the book size uses: 0 the full list, 1 the list up to A5 */
    public int getPaperSizeForBookListType() {
        return mPaperSizeForBookListType;
    }

    public void setPaperSizeForBookListType(int listType) {
        mPaperSizeForBookListType = listType;
    }

    /** @return flatbed paper size code (full list: 0 card to 13 Letter, 11 A4) */
    public int getPaperSizeForBook() {
        return mPaperSizeForBook;
    }

    public void setPaperSizeForBook(int paperSize) {
        mPaperSizeForBook = paperSize;
    }

    /** @return ADF paper size: 0 A4, 1 Letter */
    public int getPaperSizeForAdf() {
        return mPaperSizeForAdf;
    }

    public void setPaperSizeForAdf(int paperSize) {
        mPaperSizeForAdf = paperSize;
    }

    /** @return both sides: 0 off, 1 short edge, 2 long edge */
    public int getDuplex() {
        return mDuplex;
    }

    public void setDuplex(int duplex) {
        mDuplex = duplex;
    }

    /** @return file format: 0 JPEG, 1 PDF */
    public int getFormat() {
        return mFormat;
    }

    public void setFormat(int format) {
        mFormat = format;
    }
}
