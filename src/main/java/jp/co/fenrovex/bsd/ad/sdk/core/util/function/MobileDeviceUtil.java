package jp.co.fenrovex.bsd.ad.sdk.core.util.function;

import android.os.Build;

/**
 * Facts about the device this SDK runs on.
 */
public class MobileDeviceUtil {

    /**
     * Android 10 and later keep apps to scoped storage, so files are reached through MediaStore.
     *
     * @return true on Android 10 (API 29) or later
     */
    public static boolean isOverAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
