package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * The print configuration response of GetConfiguration (the format is described in {@link CLSSMakeCommand}).
 * Version 1 is the common form; version 2, the large-format form, reads the same items.
 */
public class CLSSConfigurationResponsePrint extends CLSSResponseCommon {

    /** the configured paper size, 65535 when not specified */
    public int papersize;

    /**
     * @param xml     response text
     * @param version 1 or 2
     * @throws CLSS_Exception if it is not a response or the version is unknown
     */
    public CLSSConfigurationResponsePrint(String xml, int version) throws CLSS_Exception {
        super(xml);
        if (version != 1 && version != 2) {
            throw new CLSS_Exception("unknown version " + version);
        }
        papersize = getInt(mRoot, "papersize");
    }
}
