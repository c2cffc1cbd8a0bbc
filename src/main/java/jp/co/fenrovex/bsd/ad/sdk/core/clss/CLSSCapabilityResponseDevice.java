package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * The device capability response of GetCapability (the format is described in {@link CLSSMakeCommand}).
 */
public class CLSSCapabilityResponseDevice extends CLSSResponseCommon {

    /** pdr id, or null */
    public String pdrID;
    /** hri id, or null */
    public String hriID;

    /**
     * @param xml response text
     * @throws CLSS_Exception if it is not a response
     */
    public CLSSCapabilityResponseDevice(String xml) throws CLSS_Exception {
        super(xml);
        pdrID = getText(mRoot, "pdrID");
        hriID = getText(mRoot, "hriID");
    }
}
