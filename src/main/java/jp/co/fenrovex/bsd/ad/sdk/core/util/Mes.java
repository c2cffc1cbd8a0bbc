/*
 * Writes to the Android log under one tag. Each message is prefixed with the simple class name and
 * line number of the code that called the logging method.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.util.Log;

/**
 * The SDK's log: each message is tagged with the calling class and line.
 */
public final class Mes {

    private static final String TAG = "SDK";

    private Mes() {
    }

    public static void d(String msg) {
        Log.d(TAG, where() + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, where() + msg);
    }

    public static void i(String msg) {
        Log.i(TAG, where() + msg);
    }

    public static void v(String msg) {
        Log.v(TAG, where() + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, where() + msg);
    }

    private static String where() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 3) {
            return "";
        }
        StackTraceElement caller = trace[2];
        String name = caller.getClassName();
        return name.substring(name.lastIndexOf('.') + 1) + ":" + caller.getLineNumber() + " ";
    }
}
