package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * The device capability response of GetCapability (the format is described in {@link CLSSMakeCommand}).
 */
public class CLSSCapabilityResponseDevice extends CLSSResponseCommon {

    /** pdr id, or null */
    public String pdrID;
    /** hri id, or null */
    public String hriID;
    /** the printer has a hard disk to keep jobs */
    public boolean flg_hdd;

    /**
     * @param xml response text
     * @throws CLSS_Exception if it is not a response
     */
    public CLSSCapabilityResponseDevice(String xml) throws CLSS_Exception {
        super(xml);
        pdrID = getText(mRoot, "pdrID");
        hriID = getText(mRoot, "hriID");
        flg_hdd = getInt(mRoot, "flg_hdd") == 1;
    }
}
