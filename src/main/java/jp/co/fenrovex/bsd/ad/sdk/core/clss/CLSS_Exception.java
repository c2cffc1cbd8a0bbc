package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * A CLSS command could not be made, or a CLSS response could not be read.
 */
public class CLSS_Exception extends Exception {

    public CLSS_Exception() {
        super();
    }

    public CLSS_Exception(String message) {
        super(message);
    }
}
