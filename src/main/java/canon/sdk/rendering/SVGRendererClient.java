package canon.sdk.rendering;

import android.app.Activity;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts rendering jobs and answers them: the output file's path, or the failure's message.
 */
public class SVGRendererClient {

	private static final String TAG = SVGRendererClient.class.getName();

	/** Texture size where the GPU tells none. */
	private static final int DEFAULT_TEXTURE_SIZE = 2048;

	private static float sMaxTextureSize = DEFAULT_TEXTURE_SIZE;

	/**
	 * Renders an SVG to the file "<svgID>" of the renderer folder.
	 *
	 * @param input {"svgID", "svgString", "paperWidth", "paperHeight" (print size in pixels),
	 *              "orgPaperWidth", "orgPaperHeight" (the paper of the SVG's layout), "scaleType"
	 *              (0 fit, 1 fill, 2 stretch), "rotateType" (quarter turns clockwise, 0 to 3),
	 *              "format" ("jpeg" or "bmp"), "renderingInputThresholdPixels" (optional, the
	 *              image pixels an SVG may take in)}
	 */
	public void rendering(JSONObject input, final CallbackContext callbackContext, Activity activity)
			throws JSONException, CAPException {
		String format = input.getString("format");
		SVGRendererDelegate delegate;
		if (format.equals("jpeg")) {
			delegate = new LibJPEGSVGRendererDelegate(activity);
		} else if (format.equals("bmp")) {
			delegate = new LibBMPSVGRendererDelegate(activity);
		} else {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Unknown format: " + format);
		}
		SVGRenderer renderer = new WebViewSVGRenderer(
				input.getString("svgID"),
				input.getString("svgString"),
				(float) input.getDouble("paperWidth"),
				(float) input.getDouble("paperHeight"),
				(float) input.getDouble("orgPaperWidth"),
				(float) input.getDouble("orgPaperHeight"),
				input.getInt("scaleType"),
				input.getInt("rotateType"),
				delegate);
		SVGRenderer.setRenderingInputThresholdPixels(input.optInt("renderingInputThresholdPixels", 0));
		renderer.addListener(new SVGRenderer.SVGRendererListener() {
			@Override
			public void onSuccess(String path) {
				callbackContext.success(path);
			}

			@Override
			public void onFailure(String message) {
				callbackContext.error(message);
			}
		});
		renderer.render(activity);
	}

	/** Reads the GPU's largest texture side once. */
	public static void loadTextureSize() {
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] values = new int[2];
		EGL14.eglInitialize(display, values, 0, values, 1);
		EGLConfig[] configs = new EGLConfig[1];
		int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
		EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, values, 0);
		EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
				new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
		EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
		EGL14.eglMakeCurrent(display, surface, surface, context);
		values[0] = 0;
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, values, 0);
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		EGL14.eglDestroyContext(display, context);
		sMaxTextureSize = values[0] > 0 ? values[0] : DEFAULT_TEXTURE_SIZE;
		SDKCustomLog.d(TAG, "max texture size " + sMaxTextureSize);
	}

	public static float getMaxTextureSize() {
		return sMaxTextureSize;
	}

	/** Clears the renderer folder; saved SVGs and imported images stay. */
	public static void cleanDirectories(Activity activity) {
		try {
			FileUtil.deleteContents(FileUtil.getRendererDir(activity));
		} catch (CAPException e) {
			SDKCustomLog.printStackTrace(e);
		}
	}
}
