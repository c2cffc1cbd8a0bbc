/*
 * Part of the printer stand-in (FakePrinter): the printer's CHMP side, an HTTP server on
 * loopback as the Javadoc of jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket describes
 * (JDK's com.sun.net.httpserver). Every channel goes to the printer for now.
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

    /** POST: the answer to the command in the body, or 204. GET: nothing is queued, so 204. */
    private void handle(HttpExchange exchange) throws IOException {
        String answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            printer.settle();
            answer = printer.answer(readAll(exchange.getRequestBody()));
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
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
