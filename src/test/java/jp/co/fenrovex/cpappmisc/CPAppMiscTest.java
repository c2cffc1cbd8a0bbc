/*
 * Exercises the CPAppMisc plugin through App.call, with the arguments as a JSON array. The first
 * test runs a loopback HTTP server that records the request headers and answers a fixed body with
 * an Etag header. It then checks that downloadFile writes that body to the target file and answers
 * the status, the headers, the body in Base64 and the file name. It also checks that the headers
 * passed as a JSON object reach the server, and that two bad calls fail. The second test checks
 * the locale and build-time answers.
 */
package jp.co.fenrovex.cpappmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import jp.co.fenrovex.bsd.iphone.cp.App;
import jp.co.fenrovex.bsd.iphone.cp.BuildConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CPAppMiscTest {

    @Test
    public void downloadFileSavesTheBodyAndAnswersItsHeaders() throws Exception {
        byte[] body = "report body".getBytes(StandardCharsets.UTF_8);
        // A one-slot array lets the handler lambda, which can only capture effectively final
        // locals, hand the request headers back to the test thread.
        Headers[] seen = new Headers[1];
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestHeaders();
            exchange.getResponseHeaders().add("Etag", "v1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            App app = App.start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/r.pdf";
            File target = new File(app.activity.getFilesDir(), "dl/r.pdf");
            // The headers object holds an array for Accept, which must reach the server as two
            // separate values.
            App.Reply r = app.call("CPAppMisc", "downloadFile",
                    new org.json.JSONArray().put(url).put(target.getPath()).put(true).put("o1")
                            .put(new JSONObject("{\"Authorization\":\"Bearer t\",\"Accept\":[\"a/b\",\"c/d\"]}")).toString());
            JSONObject reply = new JSONObject(r.message);
            assertTrue(r.ok() && r.keep);
            assertEquals(200, reply.getInt("statusCode"));
            assertEquals("v1", reply.getJSONObject("headers").getString("Etag"));
            assertEquals(Base64.getEncoder().encodeToString(body), reply.getString("data"));
            assertEquals("r.pdf", reply.getString("filename"));
            assertEquals("report body", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            assertEquals("Bearer t", seen[0].getFirst("Authorization"));
            assertEquals("[a/b, c/d]", seen[0].get("Accept").toString());
            // The test expects a CPPlugin header of "true" even though the call did not pass one.
            assertEquals("true", seen[0].getFirst("CPPlugin"));

            // This target lies under r.pdf, which is a file, so nothing can be created there and
            // the error must name FileNotFoundException; this call passes no headers object.
            r = app.call("CPAppMisc", "downloadFile", "[\"" + url + "\",\"" + target + "/x.pdf\",true,\"o2\"]");
            assertFalse(r.ok());
            assertTrue(r.message, r.message.contains("FileNotFoundException"));

            // A URL that is not HTTP must fail with code 2 in the JSON reply.
            r = app.call("CPAppMisc", "downloadFile", "[\"ftp://127.0.0.1/r.pdf\",\"x\",true,\"o3\"]");
            assertFalse(r.ok());
            assertEquals(2, new JSONObject(r.message).getInt("code"));
        } finally {
            // Delay 0 stops the server at once, and the finally block does so even when an
            // assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void localeAndBuildTime() {
        App app = App.start();
        assertEquals("{\"value\":\"en-US\"}", app.call("CPAppMisc", "getLocaleName", "[]").message);
        assertEquals("{\"value\":\"en-US\"}", app.call("CPAppMisc", "getPreferredLanguage", "[]").message);
        // The build time is answered bare, as the float form of the long, so a large value prints
        // in exponent notation (10^12 gives "1.0E12") with only about seven significant digits.
        assertEquals(String.valueOf((float) BuildConfig.TIMESTAMP), app.call("CPAppMisc", "getTimeBuild", "[]").message);
    }
}
