package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * The device configuration response of GetConfiguration (the format is described in {@link CLSSMakeCommand}).
 */
public class CLSSConfigurationResponseDevice extends CLSSResponseCommon {

    /** PLI agreement, 65535 when not specified */
    public int pli_agreement;

    /**
     * @param xml response text
     * @throws CLSS_Exception if it is not a response
     */
    public CLSSConfigurationResponseDevice(String xml) throws CLSS_Exception {
        super(xml);
        pli_agreement = getInt(mRoot, "pli_agreement");
    }
}
