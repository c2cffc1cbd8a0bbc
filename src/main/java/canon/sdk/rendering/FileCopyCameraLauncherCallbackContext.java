package canon.sdk.rendering;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import android.net.Uri;

/**
 * Hands the camera's results on to the wrapped callback, a picture file as the file URI of its
 * copy in the image folder; other results as they are.
 */
public class FileCopyCameraLauncherCallbackContext extends CallbackContext {

	private final CallbackContext mWrapped;
	private final CordovaInterface mCordova;

	public FileCopyCameraLauncherCallbackContext(CallbackContext wrapped, CordovaWebView webView, CordovaInterface cordova) {
		super(wrapped.getCallbackId(), webView);
		mWrapped = wrapped;
		mCordova = cordova;
	}

	@Override
	public boolean isFinished() {
		return mWrapped.isFinished();
	}

	@Override
	public String getCallbackId() {
		return mWrapped.getCallbackId();
	}

	@Override
	public void sendPluginResult(PluginResult pluginResult) {
		if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()
				&& pluginResult.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
				&& pluginResult.getStrMessage().startsWith("file:")) {
			try {
				// The camera's file URI may end in "?<time>".
				File picture = new File(new URI(pluginResult.getStrMessage()).getPath());
				File copy = new File(FileUtil.getImageFilesDir(mCordova.getActivity()), picture.getName());
				Files.copy(picture.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				pluginResult = new PluginResult(PluginResult.Status.OK, Uri.fromFile(copy).toString());
			} catch (IOException | URISyntaxException e) {
				pluginResult = new PluginResult(PluginResult.Status.ERROR, CAPException.toJSONObject(e));
			}
		}
		mWrapped.sendPluginResult(pluginResult);
	}
}
