/*
 * One shared instance logs each labelled lap at verbose level, with the milliseconds elapsed since
 * that instance was made.
 */
package canon.sdk.rendering;

import android.os.SystemClock;
import android.util.Log;

/**
 * Logs each lap with the milliseconds since the first one.
 */
public class StopWatchLogger {

	private static final String TAG = StopWatchLogger.class.getSimpleName();

	private static final StopWatchLogger sInstance = new StopWatchLogger();

	/**
	 * Set when the class creates the singleton, so laps count from then, time asleep included.
	 */
	private final long mStart = SystemClock.elapsedRealtime();

	public static StopWatchLogger getInstance() {
		return sInstance;
	}

	public void lap(String label) {
		Log.v(TAG, label + " at " + (SystemClock.elapsedRealtime() - mStart) + "ms");
	}
}
