/*
 * Decodes image files through FileUtil and writes them in three forms: a 24-bit BMP through
 * LibBMPImageEncoder, a raw pixel file scaled to an exact size, and a scaled JPEG thumbnail.
 * decodeJpegWithLibJpeg instead copies a decoded file into a bitmap the caller supplies.
 */
package canon.sdk.rendering;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedOutputStream;

/**
 * Image file conversions of PrintImage: BMP copies, shrunk raw copies and thumbnails.
 * A raw copy holds its width and height (big-endian ints), then 3 bytes (R, G, B) a pixel,
 * row by row.
 */
public class Bmp {

	static void saveBitmapWithLibJpeg(String jpeg, String bmpOut) throws CAPException {
		try {
			// A missing file arrives as FileNotFoundException and leaves as CAPException FAILED
			// with the same message; decode failures are already CAPException.
			saveBitmap(FileUtil.getBitmap(new File(jpeg)), bmpOut);
		} catch (FileNotFoundException e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, e.getMessage());
		}
	}

	static void saveBitmap(Bitmap bitmap, String bmpOut) throws CAPException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		LibBMPImageEncoder encoder = new LibBMPImageEncoder();
		long context = encoder.initialize(bmpOut, width, height);
		// The whole bitmap goes in as a single band at the origin, so the encoder writes every row
		// in one call and takes the pixel handle; the three-argument initialize means colorMode 1
		// and quality 100.
		encoder.appendBandsOfRow(context, width, height,
				new Rect[] {new Rect(0, 0, width, height)}, new long[] {SVG.bitmapToPixels(bitmap, width, height)});
		encoder.finalize(context, null);
	}

	static Pair<Integer, Integer> getWidthHeightFromJpeg(String jpeg) throws CAPException, FileNotFoundException {
		return FileUtil.getBitmapSize(new File(jpeg));
	}

	static void shrinkAndSaveToRawWithLibJpeg(String jpeg, String raw, int width, int height)
			throws CAPException, FileNotFoundException {
		// Passing the shorter target side lets decoding subsample: a 4000x3000 JPEG for 800x600
		// decodes at 1/4 (1000x750) and is scaled to 600 on its shorter side; createScaledBitmap
		// then forces the exact size, stretching if the aspect ratios differ.
		Bitmap bitmap = FileUtil.getScaledBitmap(new File(jpeg), Math.min(width, height));
		saveRaw(Bitmap.createScaledBitmap(bitmap, width, height, true), raw);
	}

	static void shrinkAndSaveRaw(Bitmap bitmap, String raw, int srcWidth, int srcHeight, int width, int height)
			throws CAPException, FileNotFoundException {
		saveRaw(Bitmap.createScaledBitmap(bitmap, width, height, true), raw);
	}

	private static void saveRaw(Bitmap bitmap, String raw) throws CAPException, FileNotFoundException {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(raw)))) {
			out.writeInt(width);
			out.writeInt(height);
			for (int color : pixels) {
				// DataOutputStream.write keeps only the low 8 bits, so these three give red, green
				// and blue; alpha is dropped.
				out.write(color >> 16);
				out.write(color >> 8);
				out.write(color);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, e.getMessage());
		}
	}

	/** Writes the image at width x height as a JPEG of that quality. */
	static void createThumbJpeg(String src, String dst, int width, int height, int quality, int colorMode, int scale)
			throws CAPException, IOException {
		Bitmap bitmap = FileUtil.getScaledBitmap(new File(src), Math.min(width, height));
		FileUtil.save(Bitmap.createScaledBitmap(bitmap, width, height, true), Bitmap.CompressFormat.JPEG, quality, new File(dst));
	}

	/** Decodes the image into the bitmap, which has its size. */
	static boolean decodeJpegWithLibJpeg(Bitmap dst, String path) throws CAPException, FileNotFoundException {
		Bitmap bitmap = FileUtil.getBitmap(new File(path));
		int width = dst.getWidth();
		int height = dst.getHeight();
		// Sizes must match exactly; on a mismatch dst is left untouched.
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			return false;
		}
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		dst.setPixels(pixels, 0, width, 0, 0, width, height);
		return true;
	}
}
