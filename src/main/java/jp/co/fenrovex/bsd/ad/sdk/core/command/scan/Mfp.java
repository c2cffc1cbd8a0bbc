package jp.co.fenrovex.bsd.ad.sdk.core.command.scan;

/**
 * Values of a scan on a multi-function printer.
 */
public final class Mfp {

    /** Where the scanner takes the document from. */
    public enum MODE {
        /** the flatbed (book) */
        BOOK,
        /** the document feeder, one side */
        ADF,
        /** the document feeder, both sides */
        BOTH_ADF
    }

    /** An axis of the scan window. */
    public enum POS {
        X,
        Y
    }

    private Mfp() {
    }
}
