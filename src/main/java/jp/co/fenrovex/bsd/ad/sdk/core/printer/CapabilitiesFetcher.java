package jp.co.fenrovex.bsd.ad.sdk.core.printer;

/**
 * Fetches capabilities from a printer.
 */
public interface CapabilitiesFetcher {

    /**
     * @param capabilityType the capabilities to fetch (a bit of the fetcher's kinds)
     * @return 0 on success, a negative value on failure
     */
    int fetchCapability(int capabilityType);
}
