package jp.co.fenrovex.bsd.ad.sdk.print;

/**
 * A print job sent to one printer.
 */
public abstract class PrintJob {

    /* Which protocol to be communicated */
    private final int mProtocol;

    /* Printer's IP address */
    private String mIpAddress;

    /**
     * @param protocol Which protocol to be communicated
     */
    protected PrintJob(int protocol) {
        mProtocol = protocol;
    }

    public int getProtocol() {
        return mProtocol;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    /**
     * @return 1 idle, 2 printing, 3 done, 4 canceling, 5 canceled, 6 waiting on an error, 7 failed
     */
    public abstract int getStatus();

    /**
     * @return 0 none, or the cause of status 6 or 7
     */
    public abstract int getErrorCode();

    /**
     * Starts printing.
     *
     * @param callback receives the progress
     * @return 0 if printing started, -1 otherwise
     */
    public abstract int startPrint(PrintCallback callback);

    /**
     * Stops printing.
     *
     * @return 0 if the stop was requested, -1 if the job never started
     */
    public abstract int stopPrint();

    /**
     * @return the printer's support code of the current error, or null
     */
    public abstract String getSupportCode();

    /**
     * Adds a page while the job runs. This base does nothing; a job that takes pages overrides it.
     *
     * @param file the page
     */
    public void addPrintPage(PrintFile file) {
    }
}
