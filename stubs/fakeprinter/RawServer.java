/*
 * Part of the printer stand-in (FakePrinter): the printer's raw print port on loopback (TCP),
 * one CLSS byte stream per connection (commands and page data, as the Javadoc of
 * jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand describes). It answers nothing. JDK only.
 */
package fakeprinter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class RawServer {

    private final FakePrinter printer;
    private final ServerSocket server;
    private final Set<InputStream> inputs = ConcurrentHashMap.newKeySet();
    private final AtomicInteger feeding = new AtomicInteger();

    RawServer(FakePrinter printer, int port) throws IOException {
        this.printer = printer;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop);
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** @return true while a connection accepted is not yet registered, or bytes that came in are not yet taken */
    boolean busy() {
        if (feeding.get() > 0) {
            return true;
        }
        for (InputStream in : inputs) {
            try {
                if (in.available() > 0) {
                    return true;
                }
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "fakeprinter-raw");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                feeding.incrementAndGet(); // busy until serve registers its stream
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        FakePrinter.Stream stream = printer.new Stream(false);
        InputStream input = null;
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            inputs.add(in);
            feeding.decrementAndGet();
            input = in;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                feeding.incrementAndGet();
                try {
                    stream.feed(Arrays.copyOf(buffer, n));
                } finally {
                    feeding.decrementAndGet();
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            if (input == null) {
                feeding.decrementAndGet(); // the stream was never registered
            }
            inputs.remove(input);
        }
    }
}
