package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * A paper size of the print capability.
 */
public class CLSSPaperSizeInfo {
    /** CLSS id of the paper size */
    public int papersizeID;

    private int[] mAvailableinputbin;

    /** @return the numbers of the input bins that take this size (65535 ends the list), or null */
    public int[] getAvailableinputbin() {
        return mAvailableinputbin;
    }

    public void setAvailableinputbin(int[] availableinputbin) {
        mAvailableinputbin = availableinputbin;
    }
}
