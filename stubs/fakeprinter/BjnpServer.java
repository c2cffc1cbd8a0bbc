/*
 * Part of the printer stand-in (FakePrinter): the printer's BJNP side on loopback, TCP and UDP on
 * one port number (or the scanner's, TCP only), framed as the Javadoc of
 * jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket describes. JDK only.
 */
package fakeprinter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Listens on loopback only, where a real printer is reached over the network; each TCP connection
 * gets its own FakePrinter.Stream and reply queue, so replies never cross connections. Send frames
 * are fed to the stream and answered with the payload length, after dataDelay when page data is
 * due; read frames take the oldest queued reply, else the job's status, else an empty payload.
 * Over UDP only reset and port configuration are answered, any other command gets error 1, and a
 * TCP frame without the magic number closes the connection.
 */
final class BjnpServer {

    private static final int MAGIC = 0x424A4E50; // "BJNP"
    private static final int HEADER_SIZE = 16;
    private static final int REPLY = 0x80;
    private static final int CMD_RESET = 0x11;
    private static final int CMD_READ = 0x20;
    private static final int CMD_SEND = 0x21;
    private static final int CMD_PORT_CONFIG = 0x34;

    private final FakePrinter printer;
    private final boolean scanner;
    private ServerSocket tcp;
    private DatagramSocket udp;
    private final Thread accepting;

    BjnpServer(FakePrinter printer, int port, boolean scanner) throws IOException {
        this.printer = printer;
        this.scanner = scanner;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (scanner) {
            tcp = new ServerSocket(port, 50, loopback);
        }
        // TCP and UDP share the port number; a free TCP port may be taken on UDP, so try others.
        for (int attempt = 0; udp == null && !scanner; attempt++) {
            tcp = new ServerSocket(port, 50, loopback);
            try {
                udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
            } catch (SocketException e) {
                tcp.close();
                if (port != 0 || attempt == 10) {
                    throw e;
                }
            }
        }
        accepting = daemon(this::acceptLoop);
        if (udp != null) {
            daemon(this::udpLoop);
        }
    }

    int port() {
        return tcp.getLocalPort();
    }

    /** Closes the port; once the accepting thread has left, a connection to it is refused. */
    void stop() {
        try {
            tcp.close();
            accepting.join();
        } catch (IOException | InterruptedException ignored) {
        }
        if (udp != null) {
            udp.close();
        }
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "fakeprinter-bjnp");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One TCP connection: send frames feed the printer, read frames take its queued replies. */
    private void serve(Socket socket) {
        FakePrinter.Stream stream = printer.new Stream(scanner);
        Deque<byte[]> replies = new ArrayDeque<>();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[HEADER_SIZE];
            while (true) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head);
                byte[] payload = new byte[h.getInt(12)];
                in.readFully(payload);
                if (h.getInt(0) != MAGIC) {
                    return;
                }
                int command = head[5] & 0xff;
                byte[] answer = new byte[0];
                int error = 0;
                switch (command) {
                case CMD_SEND:
                    if (stream.dataJob() != null && printer.dataDelay > 0) {
                        Thread.sleep(printer.dataDelay);
                    }
                    replies.addAll(stream.feed(payload));
                    answer = ByteBuffer.allocate(4).putInt(payload.length).array();
                    break;
                case CMD_READ:
                    if (!replies.isEmpty()) {
                        answer = replies.poll();
                    } else if (stream.dataJob() != null) {
                        answer = printer.status(stream.dataJob()).getBytes(StandardCharsets.UTF_8);
                    }
                    break;
                default:
                    error = 1;
                    break;
                }
                out.write(frame(head, error, answer));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the connection ended
        }
    }

    /** UDP requests, one datagram each. */
    private void udpLoop() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                if (packet.getLength() < HEADER_SIZE || ByteBuffer.wrap(buffer).getInt(0) != MAGIC) {
                    continue;
                }
                int error = 0;
                ByteBuffer payload = ByteBuffer.allocate(0);
                switch (buffer[5] & 0xff) {
                case CMD_RESET:
                    error = printer.reset() ? 0 : 1;
                    break;
                case CMD_PORT_CONFIG:
                    int[] ports = printer.ports();
                    payload = ByteBuffer.allocate(2 * ports.length);
                    for (int port : ports) {
                        payload.putShort((short) port);
                    }
                    break;
                default:
                    error = 1;
                    break;
                }
                byte[] reply = frame(buffer, error, payload.array());
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad datagram
            }
        }
    }

    /** @return the reply frame to the request whose header is head */
    private static byte[] frame(byte[] head, int error, byte[] payload) {
        ByteBuffer h = ByteBuffer.wrap(head);
        return ByteBuffer.allocate(HEADER_SIZE + payload.length).putInt(MAGIC)
                .put((byte) (head[4] | REPLY)).put(head[5]).putShort((short) error)
                .putShort(h.getShort(8)).putShort(h.getShort(10)).putInt(payload.length)
                .put(payload).array();
    }
}
