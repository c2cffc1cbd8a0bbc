/*
 * Part of the printer stand-in (FakePrinter): the printer's CHMP side, an HTTP server on
 * loopback as the Javadoc of jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket describes
 * (JDK's com.sun.net.httpserver). Channel 1 is the scanner, 2 its probe; any other the printer.
 */
package fakeprinter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class ChmpServer {

    private final FakePrinter printer;
    private final HttpServer server;

    ChmpServer(FakePrinter printer, int port) throws IOException {
        this.printer = printer;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/chmp/", this::handle);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    /**
     * POST: the answer to the command in the body, or 204. GET: nothing is queued, so 204, but on
     * the probe channel 200 when the printer has a scanner.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String channel = exchange.getRequestURI().getPath().substring("/chmp/".length());
        byte[] answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            printer.settle();
            List<byte[]> answers = printer.new Stream("1".equals(channel))
                    .feed(readAll(exchange.getRequestBody()));
            answer = answers.isEmpty() ? null : answers.get(0);
        } else if ("2".equals(channel) && printer.hasScanner()) {
            answer = "scanner".getBytes(StandardCharsets.UTF_8);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
