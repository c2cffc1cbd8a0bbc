/*
 * Writes an uncompressed, bottom-up 24-bit BMP in place: initialize writes the header and sizes
 * the file, appendBandsOfRow puts each pixel row at its final offset, and finalize closes the
 * file. Instance fields carry the state between calls, so the order is initialize, band rows from
 * top to bottom, then finalize; the context argument is not read.
 */
package canon.sdk.rendering;

import android.app.Activity;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a 24-bit BMP file row by row. One image at a time.
 */
public class LibBMPImageEncoder implements ProgressiveImageEncoder {

	private static final int HEADER_SIZE = 54;

	private RandomAccessFile mFile;
	private int mHeight;
	private int mStride;
	private int mRow;

	@Override
	public long initialize(String path, int width, int height, int colorMode, int quality) throws CAPException {
		mHeight = height;
		// Rows are padded to a multiple of 4 bytes: width 5 is 15 bytes, stored as 16.
		mStride = (width * 3 + 3) & ~3;
		mRow = 0;
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.put((byte) 'B').put((byte) 'M').putInt(HEADER_SIZE + mStride * height).putInt(0).putInt(HEADER_SIZE)
				.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
				.putInt(0).putInt(mStride * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
		try {
			mFile = new RandomAccessFile(path, "rw");
			mFile.setLength(0);
			mFile.write(header.array());
			// Sizing the file up front lets the row seeks land anywhere inside it.
			mFile.setLength(HEADER_SIZE + (long) mStride * height);
		} catch (IOException e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, e.getMessage());
		}
		return 1;
	}

	@Override
	public void appendBandsOfRow(long context, int rowWidth, int rowHeight, Rect[] rects, long[] pixelPtrs) throws CAPException {
		int[][] pixels = new int[rects.length][];
		for (int i = 0; i < rects.length; i++) {
			pixels[i] = SVG.takePixels(pixelPtrs[i]);
		}
		byte[] line = new byte[mStride];
		try {
			for (int y = 0; y < rowHeight; y++) {
				for (int i = 0; i < rects.length; i++) {
					for (int x = 0; x < rects[i].actualWidth; x++) {
						// Each band's pixels are read with actualWidth as the row length and
						// placed at the band's x in the output row.
						int color = pixels[i][y * rects[i].actualWidth + x];
						int offset = (rects[i].x + x) * 3;
						// BMP stores each pixel as blue, green, red.
						line[offset] = (byte) color;
						line[offset + 1] = (byte) (color >> 8);
						line[offset + 2] = (byte) (color >> 16);
					}
				}
				// The rows of a BMP go from the bottom up.
				mFile.seek(HEADER_SIZE + (long) (mHeight - 1 - mRow - y) * mStride);
				mFile.write(line);
			}
		} catch (IOException e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, e.getMessage());
		}
		// With height 100, the first call's row 0 goes to file row 99; after a 50-row call mRow is
		// 50, and row 0 of the next call goes to file row 49.
		mRow += rowHeight;
	}

	@Override
	public void finalize(long context, Activity activity) throws CAPException {
		try {
			mFile.close();
		} catch (IOException e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, e.getMessage());
		}
	}
}
