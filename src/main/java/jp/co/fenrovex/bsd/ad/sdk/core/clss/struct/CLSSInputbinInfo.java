package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * An input bin of the print capability.
 */
public class CLSSInputbinInfo {

    private final int mInputbinid;
    private final int mInputbin;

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
}
