/*
 * Thin wrappers over android.util.Log; stack traces go to error level under tag "SDK".
 */
package canon.sdk.rendering;

import android.util.Log;

/**
 * Log of the rendering SDK.
 */
public class SDKCustomLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void printStackTrace(Throwable e) {
		Log.e("SDK", Log.getStackTraceString(e));
	}
}
