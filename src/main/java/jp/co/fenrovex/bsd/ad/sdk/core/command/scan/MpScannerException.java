package jp.co.fenrovex.bsd.ad.sdk.core.command.scan;

/**
 * A failed scanner command or an unsupported scan setting.
 */
public class MpScannerException extends Exception {

    /**
     * @param message what failed, e.g. "network", "fatal", "busy", "unsupported" or the scanner's
     *                last error
     */
    public MpScannerException(String message) {
        super(message);
    }
}
