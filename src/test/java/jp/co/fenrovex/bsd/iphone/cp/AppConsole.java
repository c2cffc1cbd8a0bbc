package jp.co.fenrovex.bsd.iphone.cp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import fakesignin.SignInPage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import standin.CameraApp;
import standin.WebViewEngine;

/**
 * The start command (start.sh): launches MainActivity under Robolectric and, for each line
 * "Service action [json args]" read from standard input, makes the call the JavaScript bridge
 * makes and prints every reply. A page the app opens in the browser answers as the sign-in page
 * stand-in does, signed in as SIGNED_IN_SUB; any other page is closed, and the user returns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppConsole {

    private static final long FIRST_REPLY_MS = 10000;
    private static final long MORE_REPLIES_MS = 300;
    private static final String SIGNED_IN_SUB = "user-1";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppConsole.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        App app = App.start();
        CameraApp.install(app.activity);
        System.out.println("started " + app.activity.getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 2) {
                System.out.println("usage: Service action [json args]");
                continue;
            }
            String id = app.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            System.out.println("> " + line + "  (" + id + ")");
            browse(app);
            App.Reply first = app.await(id, FIRST_REPLY_MS);
            System.out.println(first == null ? id + " no reply yet" : first.toString());
            Thread.sleep(MORE_REPLIES_MS);
            app.drain().forEach(System.out::println);
        }
        Thread.sleep(MORE_REPLIES_MS);
        app.drain().forEach(System.out::println);
    }

    /** Plays the browser for the pages the app has opened. */
    private static void browse(App app) throws Exception {
        Intent tab;
        while ((tab = shadowOf(app.activity).getNextStartedActivity()) != null) {
            if (!Intent.ACTION_VIEW.equals(tab.getAction())) {
                continue;
            }
            System.out.println("browser opens " + tab.getDataString());
            String redirect = SignInPage.redirect(tab.getDataString(), SIGNED_IN_SUB);
            app.controller.pause();
            if (redirect != null) {
                System.out.println("browser redirects to " + redirect);
                app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
            }
            app.controller.resume();
        }
    }
}
