package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * An input bin of the print capability.
 */
public class CLSSInputbinInfo {

    private final int mInputbinid;
    private final int mInputbin;
    private long[] mMargin_border;
    private int[] mMargin_borderless;
    private long[] mPapersize_custom_width;
    private long[] mPapersize_custom_height;
    private long[] mPapersize_custom_height_recommended;

    /**
     * @param inputbinid CLSS id of the input bin
     * @param inputbin   its number on the printer
     */
    public CLSSInputbinInfo(int inputbinid, int inputbin) {
        mInputbinid = inputbinid;
        mInputbin = inputbin;
    }

    public int getInputbinid() {
        return mInputbinid;
    }

    public int getInputbin() {
        return mInputbin;
    }

    /**
     * @param border     margins with borders: top, left, bottom, right (unit : 1/100 mm), or null
     * @param borderless how far borderless printing goes beyond the edges, in the same order; a
     *                   top of 0 means the bin prints no borderless
     */
    public void setMargins(long[] border, int[] borderless) {
        mMargin_border = border;
        mMargin_borderless = borderless;
    }

    /**
     * @param width             custom paper width: minimum, maximum (unit : 1/100 mm), or null
     * @param height            custom paper height: minimum, maximum, or null
     * @param heightRecommended recommended custom paper height: minimum, maximum, or null
     */
    public void setCustomSize(long[] width, long[] height, long[] heightRecommended) {
        mPapersize_custom_width = width;
        mPapersize_custom_height = height;
        mPapersize_custom_height_recommended = heightRecommended;
    }

    public long[] getMargin_border() {
        return mMargin_border;
    }

    public int[] getMargin_borderless() {
        return mMargin_borderless;
    }

    public long[] getPapersize_custom_width() {
        return mPapersize_custom_width;
    }

    public long[] getPapersize_custom_height() {
        return mPapersize_custom_height;
    }

    public long[] getPapersize_custom_height_recommended() {
        return mPapersize_custom_height_recommended;
    }
}
