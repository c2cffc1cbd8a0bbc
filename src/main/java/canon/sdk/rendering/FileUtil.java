/*
 * Creates the SDK's folders under app storage on demand and wraps BitmapFactory so that every
 * decode first checks that the file exists, throwing FileNotFoundException otherwise, and reads
 * the bounds before decoding pixels. A file that cannot be decoded gives FileNotFoundException
 * from getScaledBitmap and CAPException FAILED from getBitmap and getBitmapSize; save reports a
 * failed compress as CAPException.
 */
package canon.sdk.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The rendering SDK's folders and bitmap file helpers.
 */
public class FileUtil {

	/** Imported images, their thumbnails, raw copies and params.xml. */
	public static File getImageFilesDir(Context context) throws IOException {
		return mkdirs(new File(context.getFilesDir(), "images"));
	}

	/** Saved SVGs and their thumbnails. */
	public static File getSVGDir(Context context) throws IOException {
		return mkdirs(new File(context.getFilesDir(), "svg"));
	}

	/** Rendered images and band pages; cleared at start-up. */
	public static File getRendererDir(Context context) throws CAPException {
		try {
			return mkdirs(new File(context.getCacheDir(), "renderer"));
		} catch (IOException e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, e.getMessage());
		}
	}

	private static File mkdirs(File dir) throws IOException {
		// An existing folder is returned as is; mkdirs also creates missing parents, and a failure
		// throws.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot make " + dir);
		}
		return dir;
	}

	/** Deletes what the folder holds. */
	public static void deleteContents(File dir) {
		// listFiles is null for a plain file, which ends the recursion; children are emptied
		// before their own delete, since a non-empty folder cannot be deleted. dir itself is kept.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteContents(file);
				file.delete();
			}
		}
	}

	/** The extension without the dot, "" if there is none. */
	public static String getExtension(File file) {
		String name = file.getName();
		// The last dot counts: "a.b.png" gives "png", ".hidden" gives "hidden", "name." gives "".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/** True when the image is in sRGB or names no colour space. */
	public static boolean isSRGB(File file) throws FileNotFoundException {
		ColorSpace colorSpace = decodeBounds(file).outColorSpace;
		return colorSpace == null || colorSpace.isSrgb();
	}

	private static BitmapFactory.Options decodeBounds(File file) throws FileNotFoundException {
		// Existence is checked first because BitmapFactory.decodeFile returns null for a missing
		// file instead of throwing.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		return options;
	}

	/**
	 * Decodes the image with its shorter side scaled to requestedHeight (0: as it is), sampling
	 * the file down first.
	 */
	public static Bitmap getScaledBitmap(File file, int requestedHeight) throws FileNotFoundException {
		BitmapFactory.Options options = decodeBounds(file);
		int shorter = Math.min(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the power-of-two sample size while the shorter side would stay at or above the
		// request: shorter side 3000 and request 600 give 2 (1500), then 4 (750), and stop before
		// 8 (375).
		while (requestedHeight > 0 && shorter / (options.inSampleSize * 2) >= requestedHeight) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			throw new FileNotFoundException("Not an image: " + file.getPath());
		}
		// Finishes the scaling exactly: 1000x750 at request 600 gives 0.8 and 800x600, with at
		// least 1 pixel a side. A bitmap already at or under the request is returned as is and
		// never enlarged.
		float scale = requestedHeight / (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
		if (requestedHeight <= 0 || scale >= 1) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap,
				Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	public static Bitmap getBitmap(File file) throws FileNotFoundException, CAPException {
		// Called only for its existence check.
		decodeBounds(file);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Failed to decode " + file.getName());
		}
		return bitmap;
	}

	public static Pair<Integer, Integer> getBitmapSize(File file) throws FileNotFoundException, CAPException {
		BitmapFactory.Options options = decodeBounds(file);
		// Bounds that could not be read leave the sizes non-positive.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Failed to decode " + file.getName());
		}
		return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
	}

	public static void saveBitmapToPNG(Bitmap bitmap, File file, Context context) throws IOException, CAPException {
		save(bitmap, Bitmap.CompressFormat.PNG, 100, file);
	}

	static void save(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) throws IOException, CAPException {
		try (OutputStream out = new FileOutputStream(file)) {
			// compress returns false rather than throwing when encoding fails; the stream is
			// closed in either case.
			if (!bitmap.compress(format, quality, out)) {
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Failed to write " + file.getName());
			}
		}
	}
}
