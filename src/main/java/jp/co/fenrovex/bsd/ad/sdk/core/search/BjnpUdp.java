/*
 * Asks a printer over UDP for its port configuration and reads the reply into a list of port
 * numbers. It sends one 16-byte BJNP header with no payload to the printer port. It waits up to
 * the read timeout for one datagram. It accepts the datagram only if every header field matches
 * the request, then reads the payload as 16-bit ports.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.search;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Asks a printer over BJNP UDP (the framing is described in
 * {@link jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket}).
 */
public class BjnpUdp {

    private static final int HEADER_SIZE = 16;
    private static final int DEVICE_PRINTER = 1;
    private static final int REPLY = 0x80;
    private static final int CMD_PORT_CONFIG = 0x34;
    private static final int SEQUENCE = 1;

    /**
     * Gets the printer's open ports (8612 means it has a scanner).
     *
     * @param ipAddress IP address
     * @param ports     receives the ports
     * @return 0: got them, -1: no reply, -2: can't ask, -3: a bad reply
     */
    public int getPortConfig(String ipAddress, List<Integer> ports) {
        // Bad arguments return -2 before any socket is opened.
        if (ipAddress == null || ports == null) {
            return -2;
        }
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            Mes.e(e.toString());
            return -2;
        }
        // The try-with-resources closes the socket on every return, including the -3 and -1 paths.
        try (DatagramSocket udp = socket) {
            udp.setSoTimeout(CoreSpec.sReadTimeout);
            // Connecting the datagram socket means only datagrams from that address and port are
            // received.
            udp.connect(new InetSocketAddress(ipAddress, CoreSpec.sBjnpPrinterPort));
            // The header holds the magic, device, command, a zero 16-bit field, the sequence,
            // another zero 16-bit field and a 32-bit payload length of 0, in big-endian order.
            byte[] request = ByteBuffer.allocate(HEADER_SIZE).put(new byte[] {'B', 'J', 'N', 'P'})
                    .put((byte) DEVICE_PRINTER).put((byte) CMD_PORT_CONFIG).putShort((short) 0)
                    .putShort((short) SEQUENCE).putShort((short) 0).putInt(0).array();
            udp.send(new DatagramPacket(request, request.length));
            byte[] buffer = new byte[512];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            ByteBuffer reply = ByteBuffer.wrap(buffer, 0, packet.getLength());
            // A reply must echo the magic, command and sequence, with the device byte set to 1 |
            // 0x80 = 0x81. Its length field must equal the payload size: a 20-byte datagram
            // carries 4, which gives two ports.
            if (packet.getLength() < HEADER_SIZE || reply.getInt(0) != 0x424A4E50
                    || (buffer[4] & 0xff) != (DEVICE_PRINTER | REPLY) || (buffer[5] & 0xff) != CMD_PORT_CONFIG
                    || reply.getShort(6) != 0 || reply.getShort(8) != SEQUENCE
                    || reply.getInt(12) != packet.getLength() - HEADER_SIZE) {
                return -3;
            }
            // Each port is masked to unsigned, so 0x8000 gives 32768 and not a negative value. An
            // odd trailing byte is ignored. Ports are appended to the caller's list without
            // clearing it.
            for (reply.position(HEADER_SIZE); reply.remaining() >= 2; ) {
                ports.add(reply.getShort() & 0xffff);
            }
            return 0;
        } catch (IOException e) {
            Mes.w("no port configuration: " + e);
            return -1;
        }
    }
}
