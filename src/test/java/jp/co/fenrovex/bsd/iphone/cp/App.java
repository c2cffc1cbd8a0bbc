package jp.co.fenrovex.bsd.iphone.cp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the app started as MainActivity under Robolectric, called as the JavaScript bridge
 * calls it (PluginManager.exec), with the replies read back from the bridge's message queue.
 */
public class App {

    /** One reply of a plugin: its status (1 = OK), whether the callback is kept, and its message. */
    public static final class Reply {
        public final String callbackId;
        public final int status;
        public final boolean keep;
        /** A string message as it is; any other as its JSON text (true, 12, {...}, null). */
        public final String message;

        Reply(String callbackId, int status, boolean keep, String message) {
            this.callbackId = callbackId;
            this.status = status;
            this.keep = keep;
            this.message = message;
        }

        public boolean ok() {
            return status == 1;
        }

        @Override
        public String toString() {
            return callbackId + " " + (ok() ? "OK" : "ERROR(" + status + ")") + (keep ? " keep" : "") + " " + message;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final NativeToJsMessageQueue queue;
    private final List<Reply> replies = new ArrayList<>();
    private int nextId;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        try {
            Field f = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
            f.setAccessible(true);
            queue = (NativeToJsMessageQueue) f.get(webView());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        queue.setBridgeMode(0);
    }

    /** Starts the app as the launcher does. */
    public static App start() {
        return start(null);
    }

    /** Starts the app with the given launch intent (null: the launcher's). */
    public static App start(Intent intent) {
        ActivityController<MainActivity> c = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        c.setup();
        return new App(c);
    }

    public CordovaWebView webView() {
        try {
            Field f = CordovaActivity.class.getDeclaredField("appView");
            f.setAccessible(true);
            return (CordovaWebView) f.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public PluginManager plugins() {
        return webView().getPluginManager();
    }

    /** Makes the JavaScript bridge's call and returns its callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String id = service + (++nextId);
        plugins().exec(service, action, id, jsonArgs);
        return id;
    }

    /** Calls and waits for the first reply (null if none came within the time). */
    public Reply call(String service, String action, String jsonArgs) {
        return await(exec(service, action, jsonArgs), 10000);
    }

    /** Waits for the next reply of a callback not yet taken (null if none came within the time). */
    public Reply await(String callbackId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            Reply r = take(callbackId);
            if (r != null) {
                return r;
            }
            // Delayed posts come due as real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return take(callbackId);
    }

    /** All replies received so far and not yet taken, oldest first. */
    public synchronized List<Reply> drain() {
        shadowOf(Looper.getMainLooper()).idle();
        poll();
        List<Reply> all = new ArrayList<>(replies);
        replies.clear();
        return all;
    }

    private synchronized Reply take(String callbackId) {
        poll();
        for (int i = 0; i < replies.size(); i++) {
            if (replies.get(i).callbackId.equals(callbackId)) {
                return replies.remove(i);
            }
        }
        return null;
    }

    private void poll() {
        String packed;
        while ((packed = queue.popAndEncode(false)) != null) {
            int i = 0;
            while (i < packed.length() && packed.charAt(i) != '*') {
                int space = packed.indexOf(' ', i);
                int len = Integer.parseInt(packed.substring(i, space));
                String msg = packed.substring(space + 1, space + 1 + len);
                i = space + 1 + len;
                if (msg.charAt(0) != 'J') {
                    replies.add(parse(msg));
                }
            }
        }
    }

    private static Reply parse(String msg) {
        boolean keep = msg.charAt(1) == '1';
        int s1 = msg.indexOf(' ');
        int status = Integer.parseInt(msg.substring(2, s1));
        int s2 = msg.indexOf(' ', s1 + 1);
        String id = msg.substring(s1 + 1, s2);
        String payload = msg.substring(s2 + 1);
        String message;
        switch (payload.charAt(0)) {
            case 's':
            case 'n':
                message = payload.substring(1);
                break;
            case 't':
                message = "true";
                break;
            case 'f':
                message = "false";
                break;
            case 'N':
                message = "null";
                break;
            default:
                message = payload;
        }
        return new Reply(id, status, keep, message);
    }
}
