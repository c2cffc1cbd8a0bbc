package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Keeps the CPU and Wi-Fi awake while printing: a counted partial wake lock and Wi-Fi lock,
 * held from the first {@link #lock()} until the matching last {@link #unlock()}.
 */
public final class PowerControllerSingleton {

    private static final String TAG = "PowerControllerSingleton";

    private static PowerControllerSingleton sInstance;

    private final PowerManager.WakeLock mWakeLock;
    private final WifiManager.WifiLock mWifiLock;
    private int mCount;

    private PowerControllerSingleton(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.setReferenceCounted(false);
        mWifiLock = wifi == null ? null : wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        if (mWifiLock != null) {
            mWifiLock.setReferenceCounted(false);
        }
    }

    /**
     * @param context application context
     * @return the one instance
     */
    public static synchronized PowerControllerSingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PowerControllerSingleton(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Takes the locks (counted). */
    public synchronized void lock() {
        if (mCount++ == 0) {
            mWakeLock.acquire();
            if (mWifiLock != null) {
                mWifiLock.acquire();
            }
        }
    }

    /** Gives back one {@link #lock()}; the locks are released with the last one. */
    public synchronized void unlock() {
        if (mCount > 0 && --mCount == 0) {
            mWakeLock.release();
            if (mWifiLock != null) {
                mWifiLock.release();
            }
        }
    }
}
