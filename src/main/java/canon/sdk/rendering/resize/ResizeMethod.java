/*
 * Keeps a filtering flag chosen by setMethod and applies it in resize, which scales through
 * Bitmap.createScaledBitmap.
 */
package canon.sdk.rendering.resize;

import android.graphics.Bitmap;
import android.util.Pair;

import canon.sdk.rendering.CAPException;

/**
 * Resizes a bitmap by the chosen method: "nearest" or "bilinear" (the default).
 */
public class ResizeMethod {

	private boolean mFilter = true;

	public void setMethod(String method) {
		if (method != null && !method.equals("nearest") && !method.equals("bilinear")) {
			throw new IllegalArgumentException("Unknown resize method: " + method);
		}
		// Filtering is off only for "nearest"; null and "bilinear" both turn it on, so null resets
		// to the default.
		mFilter = !"nearest".equals(method);
	}

	public Bitmap resize(Bitmap bitmap, Pair<Integer, Integer> size) throws CAPException {
		if (size.first <= 0 || size.second <= 0) {
			// Zero or negative sizes are refused here rather than left to createScaledBitmap.
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Cannot resize to " + size.first + "x" + size.second);
		}
		return Bitmap.createScaledBitmap(bitmap, size.first, size.second, mFilter);
	}
}
