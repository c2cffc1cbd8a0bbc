/*
 * Keeps the whole image as one ARGB bitmap in memory, copies each band row into it at the current
 * row offset, and encodes the JPEG in finalize at the quality given to initialize.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * Gathers the rows of bands into one bitmap and writes it as a JPEG file at the end. One image
 * at a time.
 */
public class LibJPEGImageEncoder implements ProgressiveImageEncoder {

	private String mPath;
	private int mQuality;
	private Bitmap mImage;
	private int mRow;

	@Override
	public long initialize(String path, int width, int height, int colorMode, int quality) throws CAPException {
		mPath = path;
		mQuality = quality;
		mRow = 0;
		mImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		return 1;
	}

	@Override
	public void appendBandsOfRow(long context, int rowWidth, int rowHeight, Rect[] rects, long[] pixelPtrs) throws CAPException {
		for (int i = 0; i < rects.length; i++) {
			int width = rects[i].actualWidth;
			// The band's pixels are taken with actualWidth as the stride and placed at its x; mRow
			// gives the top row.
			mImage.setPixels(SVG.takePixels(pixelPtrs[i]), 0, width, rects[i].x, mRow, width, rowHeight);
		}
		mRow += rowHeight;
	}

	@Override
	public void finalize(long context, Activity activity) throws CAPException {
		try {
			FileUtil.save(mImage, Bitmap.CompressFormat.JPEG, mQuality, new File(mPath));
		} catch (IOException e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, e.getMessage());
		} finally {
			// Recycled even when saving fails, so another image needs initialize again.
			mImage.recycle();
		}
	}
}
