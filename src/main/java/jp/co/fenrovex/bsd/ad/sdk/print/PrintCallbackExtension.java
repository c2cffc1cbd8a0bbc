package jp.co.fenrovex.bsd.ad.sdk.print;

/**
 * A PrintCallback that also hears of each printed side.
 */
public interface PrintCallbackExtension extends PrintCallback {

    /**
     * @param pages the count of pages (sides) printed so far
     */
    void onPagePrinted(int pages);
}
