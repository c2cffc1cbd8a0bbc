package jp.co.fenrovex.bsd.ad.sdk.core.network;

/**
 * A connection to an inkjet printer.
 */
public interface IjSocket {

    /**
     * Connects to the printer.
     *
     * @param ipAddress IP address
     * @return 0: connected, -1: not reachable now (the caller may retry), other: failure
     */
    int open(String ipAddress);

    /**
     * Sends data to the printer.
     *
     * @return the count of bytes sent, or a negative value on failure
     */
    int write(byte[] buffer, int offset, int length);

    /**
     * Waits for the printer's next reply, within the socket's own timeout.
     *
     * @return one whole reply, or null when none came or the connection failed
     */
    byte[] read();

    /** Disconnects. */
    void close();
}
