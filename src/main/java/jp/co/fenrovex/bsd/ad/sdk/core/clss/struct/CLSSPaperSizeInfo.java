package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * A paper size of the print capability.
 */
public class CLSSPaperSizeInfo {
    /** CLSS id of the paper size */
    public int papersizeID;
}
