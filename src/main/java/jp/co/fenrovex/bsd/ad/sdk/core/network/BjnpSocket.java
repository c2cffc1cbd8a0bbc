package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * A BJNP connection to a printer or its scanner.
 * <p>
 * <b>BJNP framing.</b> This is its one description, shared with the printer stand-in
 * ({@code stubs/fakeprinter}). Every frame is the 16-byte BJNP header, big-endian, and then
 * the payload. The header holds:
 * <ul>
 * <li>"BJNP" (4 bytes)</li>
 * <li>device type (1 byte): 1 printer, 2 scanner; a reply adds 0x80</li>
 * <li>command code (1 byte)</li>
 * <li>error (2 bytes): 0 none</li>
 * <li>sequence number (2 bytes): a reply repeats the request's</li>
 * <li>session id (2 bytes)</li>
 * <li>payload length (4 bytes)</li>
 * </ul>
 * Each request gets one reply frame. The commands on TCP ({@link CoreSpec#sBjnpPrinterPort},
 * {@link CoreSpec#sBjnpScannerPort}):
 * <ul>
 * <li>0x21 send: the payload is data for the device, e.g. CLSS commands. The reply's payload is
 * the count taken (4 bytes).</li>
 * <li>0x20 read: no payload. The reply carries the device's next reply, or is empty when it
 * has none yet.</li>
 * </ul>
 * On UDP ({@link CoreSpec#sBjnpPrinterPort}):
 * <ul>
 * <li>0x11 reset: no payload. The printer ends its job and clears its error; the reply has no
 * payload.</li>
 * <li>0x34 port configuration: no payload. The reply's payload lists the printer's open TCP ports
 * (2 bytes each) by their BJNP numbers: 8611 the printer, 8612 the scanner, if it has one.</li>
 * </ul>
 */
public class BjnpSocket implements IjSocket {

    private static final int HEADER_SIZE = 16;
    private static final int DEVICE_PRINTER = 1;
    private static final int DEVICE_SCANNER = 2;
    private static final int REPLY = 0x80;
    private static final int CMD_RESET = 0x11;
    private static final int CMD_READ = 0x20;
    private static final int CMD_SEND = 0x21;
    /** Pause between two read requests that got nothing (unit : ms). */
    private static final int READ_INTERVAL = 50;

    private final int mDeviceType;
    private Socket mSocket;
    private DataInputStream mIn;
    private OutputStream mOut;
    private String mIpAddress;
    private int mSequence;
    private volatile boolean mStop;

    /** A connection to the printer. */
    public BjnpSocket() {
        this(DEVICE_PRINTER);
    }

    /**
     * @param deviceType 1: printer, 2: scanner
     */
    public BjnpSocket(int deviceType) {
        mDeviceType = deviceType;
    }

    @Override
    public int open(String ipAddress) {
        return open(ipAddress,
                mDeviceType == DEVICE_SCANNER ? CoreSpec.sBjnpScannerPort : CoreSpec.sBjnpPrinterPort);
    }

    /**
     * Connects to the given port. The scanner's BJNP number, 8612, means
     * {@link CoreSpec#sBjnpScannerPort}.
     *
     * @return 0: connected, -1: not reachable now, -2: no address or stopped
     */
    public int open(String ipAddress, int port) {
        if (ipAddress == null || mStop) {
            return -2;
        }
        close();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ipAddress, port == 8612 ? CoreSpec.sBjnpScannerPort : port),
                    CoreSpec.sConnectTimeout);
            socket.setSoTimeout(CoreSpec.sReadTimeout);
            socket.setTcpNoDelay(true);
            mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            mOut = socket.getOutputStream();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return -1;
        }
        mSocket = socket;
        mIpAddress = ipAddress;
        return 0;
    }

    @Override
    public synchronized int write(byte[] buffer, int offset, int length) {
        byte[] reply = exchange(CMD_SEND, buffer, offset, length);
        if (reply == null || reply.length < 4) {
            return -1;
        }
        return ByteBuffer.wrap(reply).getInt();
    }

    @Override
    public synchronized byte[] read() {
        Timeout timeout = new Timeout(CoreSpec.sReadTimeout);
        do {
            byte[] reply = exchange(CMD_READ, null, 0, 0);
            if (reply == null) {
                return null;
            }
            if (reply.length > 0) {
                return reply;
            }
            Util.sleep(READ_INTERVAL);
        } while (!timeout.isOver() && !mStop);
        return null;
    }

    @Override
    public void close() {
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Stops the connection: a blocked or later open, read or write fails at once.
     *
     * @param stop true to stop
     */
    public void setStopFlg(boolean stop) {
        mStop = stop;
        if (stop) {
            close();
        }
    }

    /**
     * Resets the printer this socket was opened to (over UDP).
     *
     * @return true if the printer accepted it
     */
    public boolean reset() {
        return resetByUdp(mIpAddress);
    }

    /**
     * Resets the printer over UDP: it ends its job and clears its error.
     *
     * @param ipAddress IP address
     * @return true if the printer accepted it
     */
    public boolean resetByUdp(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setSoTimeout(CoreSpec.sReadTimeout);
            udp.connect(new InetSocketAddress(ipAddress, CoreSpec.sBjnpPrinterPort));
            int sequence = nextSequence();
            byte[] request = header(CMD_RESET, sequence, 0);
            udp.send(new DatagramPacket(request, request.length));
            byte[] reply = new byte[HEADER_SIZE];
            DatagramPacket packet = new DatagramPacket(reply, reply.length);
            udp.receive(packet);
            return packet.getLength() == HEADER_SIZE && isReply(reply, CMD_RESET, sequence);
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends one request frame and reads its reply; returns the reply's payload or null. */
    private byte[] exchange(int command, byte[] buffer, int offset, int length) {
        Socket socket = mSocket;
        if (socket == null || socket.isClosed() || mStop) {
            return null;
        }
        try {
            int sequence = nextSequence();
            mOut.write(header(command, sequence, length));
            if (length > 0) {
                mOut.write(buffer, offset, length);
            }
            mOut.flush();
            byte[] head = new byte[HEADER_SIZE];
            mIn.readFully(head);
            int payloadLength = ByteBuffer.wrap(head).getInt(12);
            if (!isReply(head, command, sequence) || payloadLength < 0) {
                return null;
            }
            byte[] payload = new byte[payloadLength];
            mIn.readFully(payload);
            return payload;
        } catch (IOException e) {
            return null;
        }
    }

    private int nextSequence() {
        mSequence = (mSequence + 1) & 0xffff;
        return mSequence;
    }

    private byte[] header(int command, int sequence, int payloadLength) {
        return ByteBuffer.allocate(HEADER_SIZE).put(new byte[] {'B', 'J', 'N', 'P'})
                .put((byte) mDeviceType).put((byte) command).putShort((short) 0)
                .putShort((short) sequence).putShort((short) 0).putInt(payloadLength).array();
    }

    /** @return true if head is an error-free reply of this device to the request */
    private boolean isReply(byte[] head, int command, int sequence) {
        ByteBuffer b = ByteBuffer.wrap(head);
        return b.getInt(0) == 0x424A4E50
                && (head[4] & 0xff) == (mDeviceType | REPLY)
                && (head[5] & 0xff) == command
                && b.getShort(6) == 0
                && (b.getShort(8) & 0xffff) == sequence;
    }
}
