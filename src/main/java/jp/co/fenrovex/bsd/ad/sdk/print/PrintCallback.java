package jp.co.fenrovex.bsd.ad.sdk.print;

/**
 * Receives the progress of a print job.
 */
public interface PrintCallback {

    /**
     * Called when the job's status or error code changes.
     *
     * @param status 1 idle, 2 printing, 3 done, 4 canceling, 5 canceled, 6 waiting on an error,
     *               7 failed; the error code is the job's getErrorCode()
     */
    void onStatusUpdate(int status);

    /**
     * Called once for each sheet, in order.
     *
     * @param sheets the count of sheets printed so far
     */
    void onSheetPrinted(int sheets);
}
