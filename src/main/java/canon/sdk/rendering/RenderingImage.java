package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * An image of an SVG that is rendered from a shrunk copy.
 */
class RenderingImage {
	final File source;
	final File target;
	final int width;
	final int height;

	RenderingImage(File source, File target, int width, int height) {
		this.source = source;
		this.target = target;
		this.width = width;
		this.height = height;
	}

	/**
	 * The shrunk copy of an image, in the renderer folder, named after the image's path, so that
	 * images of one name in two folders keep two copies.
	 */
	static File shrunkFile(File rendererDir, File source) {
		return new File(rendererDir, "shrunk_" + Integer.toHexString(source.getAbsolutePath().hashCode()) + "_" + source.getName() + ".png");
	}

	/** Writes the shrunk copy. */
	void create(Activity activity) throws CAPException, IOException {
		Bitmap bitmap = FileUtil.getScaledBitmap(source, Math.min(width, height));
		FileUtil.save(Bitmap.createScaledBitmap(bitmap, width, height, true), Bitmap.CompressFormat.PNG, 100, target);
	}
}
