package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * A medium of the print capability.
 */
public class CLSSMediaInfo {
    /** CLSS id of the medium */
    public int mediaID;
}
