package canon.sdk.rendering;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports images for printing.
 */
public class ImageManager {

	/**
	 * Imports an image file: a PNG as it is ("asis_" identifier), any other image as a shrunk
	 * raw copy for image processing. Answers {"identifier", "thumbnail" (data URI), "width",
	 * "height"}.
	 *
	 * @param input {"path": file path or file URI, "selection": pixel budget (0: 8,000,000,
	 *              1: the image's own; default 0), "thumbnailSize": the thumbnail's shorter
	 *              side (default 200)}
	 */
	public void createImage(JSONObject input, CallbackContext callbackContext, Activity activity)
			throws JSONException, IOException, CAPException, InterruptedException, URISyntaxException {
		String path = input.getString("path");
		int selection = input.optInt("selection", 0);
		int thumbnailSize = input.optInt("thumbnailSize", 200);
		PrintImage image = new PrintImage(new File(path.startsWith("file:") ? new URI(path).getPath() : path), activity);
		String thumbnail;
		if (image.imageType == PrintImage.ImageType.PNG) {
			thumbnail = image.createImageToPNG(selection, thumbnailSize, activity);
		} else {
			image.shrinkAndSaveAsRaw(selection);
			image.saveParams(activity);
			thumbnail = image.thumbnailDataURI(thumbnailSize);
		}
		image.clean();
		callbackContext.success(new JSONObject()
				.put("identifier", image.identifier)
				.put("thumbnail", thumbnail)
				.put("width", image.getSize().first)
				.put("height", image.getSize().second));
	}
}
