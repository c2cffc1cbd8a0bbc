package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;

/**
 * The raw print channel of a printer: TCP on {@link CoreSpec#sRawPort}, write only. The CLSS
 * commands and the page data go out on it as one byte stream; the printer answers nothing here
 * (its status is read over CHMP).
 */
public class Port9100Socket implements IjSocket {

    private Socket mSocket;
    private OutputStream mOut;
    private volatile boolean mStop;

    /**
     * @return 0: connected, -1: not reachable now, -2: no address or stopped
     */
    @Override
    public int open(String ipAddress) {
        if (ipAddress == null || mStop) {
            return -2;
        }
        close();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ipAddress, CoreSpec.sRawPort), CoreSpec.sConnectTimeout);
            socket.setTcpNoDelay(true);
            mOut = socket.getOutputStream();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return -1;
        }
        mSocket = socket;
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        if (mSocket == null || mStop) {
            return -1;
        }
        try {
            mOut.write(buffer, offset, length);
            mOut.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** @return null: the printer sends nothing on this channel */
    @Override
    public byte[] read() {
        return null;
    }

    @Override
    public void close() {
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Stops the connection: a blocked or later open or write fails at once.
     *
     * @param stop true to stop
     */
    public void setStopFlg(boolean stop) {
        mStop = stop;
        if (stop) {
            close();
        }
    }
}
