package canon.sdk.rendering;

import android.app.Activity;

/**
 * Writes an image one row of bands at a time, top to bottom.
 */
public interface ProgressiveImageEncoder {

	/**
	 * Opens the image file and returns the handle of the image.
	 *
	 * @param colorMode 1: RGB, the one mode written
	 * @param quality JPEG quality, 0 to 100
	 */
	long initialize(String path, int width, int height, int colorMode, int quality) throws CAPException;

	default long initialize(String path, int width, int height) throws CAPException {
		return initialize(path, width, height, 1, 100);
	}

	/**
	 * Writes a row of bands: rects[i] places the pixels of handle pixelPtrs[i] (see
	 * SVG.bitmapToPixels), whose actual size it gives.
	 */
	void appendBandsOfRow(long context, int rowWidth, int rowHeight, Rect[] rects, long[] pixelPtrs) throws CAPException;

	/** Completes and closes the image. */
	void finalize(long context, Activity activity) throws CAPException;
}
