/*
 * Bridges Cordova calls to the CIB image engine, answering through the callback with a result on
 * success or an IBException's JSON message on error. exec loads an image's raw copy (two
 * big-endian ints, then R, G, B bytes per pixel, the layout Bmp writes), runs the named filters
 * over its pixel array in the given order and saves the result as PNG. The level setters and
 * getters go through setParam and getParam, which pass the filter's CIB index.
 */
package canon.sdk.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;

import canon.sdk.rendering.FileUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image processing of imported images by the CIB engine. Errors are sent as IBException's JSON.
 */
public class IBWrapper {

	/** libjpeg's JPEG_MAX_DIMENSION. */
	private static final int JPEG_MAX_DIMENSION = 65500;

	/**
	 * Only used to find the image folder that exec reads from and writes to.
	 */
	private final Context mContext;

	public IBWrapper(Context context) {
		mContext = context;
	}

	public int getCIBImageSizeMIN() {
		return CIB.IMAGESIZE_MIN;
	}

	public int getJpegDimensionMAX() {
		return JPEG_MAX_DIMENSION;
	}

	/** Initialises the engine, which sets every parameter to its default. */
	public void init(JSONArray args, CallbackContext callbackContext) {
		// CIB.init reports failure by returning false, which is sent as INIT_ERROR.
		if (CIB.init()) {
			callbackContext.success();
		} else {
			callbackContext.error(new IBException(IBException.INIT_ERROR).getJSONMessage());
		}
	}

	/**
	 * Applies the filters, in order, to the raw copy of an imported image ("identifier") and
	 * answers the path of the result, "<identifier>_ib.png" in the image folder.
	 * args: [{"identifier": id, "filters": ["autoImageFix" | "autoRedeyeRemoval" | "sepiaTrans" | "artFilter", ...]}]
	 */
	public void exec(JSONArray args, CallbackContext callbackContext) {
		try {
			JSONObject input = args.getJSONObject(0);
			String identifier = input.getString("identifier");
			JSONArray filters = input.getJSONArray("filters");
			File dir = FileUtil.getImageFilesDir(mContext);
			File raw = new File(dir, identifier + "_orig.tmp");
			// A missing raw copy is reported as EXEC_ERROR, the same code as an unknown filter
			// name.
			if (!raw.isFile()) {
				throw new IBException(IBException.EXEC_ERROR);
			}
			Bitmap image;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(raw)))) {
				int width = in.readInt();
				int height = in.readInt();
				// One int per pixel; the read loop below consumes exactly 3 bytes for each.
				int[] argb = new int[width * height];
				for (int i = 0; i < argb.length; i++) {
					// Opaque alpha plus the three bytes as red, green and blue: bytes 0x12, 0x34,
					// 0x56 become 0xff123456. A file that ends early raises EOFException, reported
					// as EXEC_FINAL_ERROR.
					argb[i] = 0xff000000 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
				}
				for (int i = 0; i < filters.length(); i++) {
					// The name's position in CIB.FILTERS is the index CIB.apply takes; a name not
					// in the array gives -1.
					int filter = Arrays.asList(CIB.FILTERS).indexOf(filters.getString(i));
					if (filter < 0) {
						throw new IBException(IBException.EXEC_ERROR);
					}
					// Filters change argb in place, so each one works on the previous one's
					// output.
					CIB.apply(filter, argb);
				}
				image = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
			}
			File result = new File(dir, identifier + "_ib.png");
			try (OutputStream out = new FileOutputStream(result)) {
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			callbackContext.success(result.getAbsolutePath());
		} catch (IBException e) {
			callbackContext.error(e.getJSONMessage());
		} catch (JSONException e) {
			callbackContext.error(new IBException(IBException.UNKNOWN_ERROR).getJSONMessage());
		} catch (IOException | RuntimeException | OutOfMemoryError e) {
			callbackContext.error(new IBException(IBException.EXEC_FINAL_ERROR).getJSONMessage());
		}
	}

	/** args: [{"level": 0 to 100}] */
	public void ibhSetAutoImageFixParam(JSONArray args, CallbackContext callbackContext) {
		setParam(CIB.AUTO_IMAGE_FIX, args, callbackContext);
	}

	public void ibhSetAutoRedeyeRemovalParam(JSONArray args, CallbackContext callbackContext) {
		setParam(CIB.AUTO_REDEYE_REMOVAL, args, callbackContext);
	}

	public void ibhSetSepiaTransParam(JSONArray args, CallbackContext callbackContext) {
		setParam(CIB.SEPIA_TRANS, args, callbackContext);
	}

	public void ibhSetArtFilterParam(JSONArray args, CallbackContext callbackContext) {
		setParam(CIB.ART_FILTER, args, callbackContext);
	}

	/** Answers {"level": 0 to 100}. */
	public void ibhGetAutoImageFixParam(JSONArray args, CallbackContext callbackContext) {
		getParam(CIB.AUTO_IMAGE_FIX, callbackContext);
	}

	public void ibhGetAutoRedeyeRemovalParam(JSONArray args, CallbackContext callbackContext) {
		getParam(CIB.AUTO_REDEYE_REMOVAL, callbackContext);
	}

	public void ibhGetArtFilterParam(JSONArray args, CallbackContext callbackContext) {
		getParam(CIB.ART_FILTER, callbackContext);
	}

	private void setParam(int filter, JSONArray args, CallbackContext callbackContext) {
		try {
			// A missing or non-integer "level" throws JSONException, reported as UNKNOWN_ERROR; a
			// level that CIB.setLevel refuses gives SET_PARAMETER_ERROR.
			if (CIB.setLevel(filter, args.getJSONObject(0).getInt("level"))) {
				callbackContext.success();
			} else {
				callbackContext.error(new IBException(IBException.SET_PARAMETER_ERROR).getJSONMessage());
			}
		} catch (JSONException e) {
			callbackContext.error(new IBException(IBException.UNKNOWN_ERROR).getJSONMessage());
		}
	}

	private void getParam(int filter, CallbackContext callbackContext) {
		try {
			callbackContext.success(new JSONObject().put("level", CIB.getLevel(filter)));
		} catch (JSONException e) {
			callbackContext.error(new IBException(IBException.UNKNOWN_ERROR).getJSONMessage());
		}
	}
}
