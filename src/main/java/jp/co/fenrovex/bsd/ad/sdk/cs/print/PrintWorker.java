package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;

/**
 * Base of the workers that send a CsPrintJob to the printer. It holds the job's status and
 * error code; the workers override setStatus(int, int) to inform their callback.
 */
abstract class PrintWorker {

    private final CsPrintJob mJob;
    private volatile int mStatus = 1;
    private volatile int mErrorCode = 0;

    PrintWorker(CsPrintJob job) {
        mJob = job;
    }

    protected CsPrintJob getJob() {
        return mJob;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Sets a status without error.
     */
    protected void setStatus(int status) {
        setStatus(status, 0);
    }

    protected synchronized void setStatus(int status, int errorCode) {
        mStatus = status;
        mErrorCode = errorCode;
    }

    /**
     * @return 0 if the printing thread started, -1 otherwise
     */
    public abstract int startPrint(PrintCallback callback);

    public abstract int stopPrint();

    public abstract String getSupportCode();

    /**
     * Adds a page to the running job.
     */
    protected abstract void addPrintPage(PrintFile file);
}
