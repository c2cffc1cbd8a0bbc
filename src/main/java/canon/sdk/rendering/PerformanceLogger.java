/*
 * Process-wide logger of the time between laps on the monotonic elapsedRealtime clock; the first
 * lap counts from class loading.
 */
package canon.sdk.rendering;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs each lap with the milliseconds since the previous one.
 */
public class PerformanceLogger {

	private static final String TAG = PerformanceLogger.class.getSimpleName();

	private static final PerformanceLogger sInstance = new PerformanceLogger();

	private long mLast = SystemClock.elapsedRealtime();

	public static PerformanceLogger getInstance() {
		return sInstance;
	}

	/**
	 * Synchronized so that reading and updating mLast stay paired across threads.
	 */
	public synchronized void lap(String label) {
		long now = SystemClock.elapsedRealtime();
		Log.v(TAG, label + " +" + (now - mLast) + "ms");
		mLast = now;
	}
}
