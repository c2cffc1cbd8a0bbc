/*
 * Renders an SVG document into an image by showing it in a WebView piece by piece and capturing
 * each piece as a bitmap. render calls start, which runs init on the calling thread to create
 * shrunken images, split the SVG through the delegate and cut each part into bands, then moves to
 * the UI thread to load the first band. A subclass supplies the WebView and calls onPageLoaded or
 * executeJavascriptCallBack when content is ready; these schedule tryCaptureAsync, which checks
 * for a coloured parity line and retries if the capture is stale. Each good capture goes to the
 * delegate's postProcessForBlock, and next advances through bands and SVG parts until
 * finishPostProcess yields the result path. The shared cursor is the pair mCurrentIndex and
 * mCurrentBandIndex, and the static cancel flag is shared by every instance.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

abstract class SVGRenderer {

	private static final String TAG = SVGRenderer.class.getName();

	private static final int ONPAGELOADED_DELAY_MSEC = 200;
	
	private static final int EXECUTEJAVASCRIPT_DELAY_MSEC = 50;
	
	private static final int CAPTURE_POLLING_INTERVAL_MSEC = 100;
	
	/**
	 * The retry counter starts at 0 after each load and retries while it is at most 50, so a band
	 * gets at most 51 capture attempts, about five seconds of polling at 100 ms.
	 */
	private static final int CAPTURE_RETRY_MAX = 50;		

	static final float MAX_PIXELSIZE_2GB = 8.388608E07F;
	
	static final float MAX_PIXELSIZE_4GB = 1.6777216E08F;

	static final float MAX_PIXELSIZE_8GB = 3.3554432E08F;
	
	static final float MAX_MEMORY_2GB = 2048f * 1024f * 1024f;
	static final float MAX_MEMORY_4GB = 4096f * 1024f * 1024f;
	/**
	 * When this is 0, init uses its default threshold of 90,000,000 pixels.
	 */
	private static int sRenderingInputThresholdPixels = 0;
	
	/**
	 * This flag is static, so it is shared by every renderer: the plugin sets it, init and
	 * tryCaptureAsync read it, and finish clears it.
	 */
	private static boolean sCancelRendering = false;

	public static void setCancelRendering(boolean cancelRendering) {
		sCancelRendering = cancelRendering;
	}
	
	final String svgID;
	final String svgString;
	final float paperWidth;
	final float paperHeight;
	final float orgPaperWidth;
	final float orgPaperHeight;
	final int scaleType;
	final int rotateType;

	private WeakReference<Activity> mActivityRef;
	private ArrayList<SVGRendererListener> mListeners;
	private SVGRendererDelegate mDelegate;

	/**
	 * Holds one entry for each string returned by the delegate's preProcess, each entry with its
	 * own list of bands.
	 */
	private List<RenderingSVG> mRenderingSVGs;

	/**
	 * mCurrentIndex is -1 outside a render. It is set to 0 in init and reset by finish.
	 */
	private int mCurrentIndex;
	private int mCurrentBandIndex;
	private int mCaptureRetryCount = 0;
	
	public SVGRenderer(
			String svgID,
			String svgString,
			float paperWidth,
			float paperHeight,
			float orgPaperWidth,
			float orgPaperHeight,
			int scaleType,
			int rotateType,
			SVGRendererDelegate delegate) {
		this.svgID = svgID;
		this.svgString = svgString;
		this.paperWidth = paperWidth;
		this.paperHeight = paperHeight;
		this.orgPaperWidth = orgPaperWidth;
		this.orgPaperHeight = orgPaperHeight;
		this.scaleType = scaleType;
		this.rotateType = rotateType;

		this.mListeners = new ArrayList<SVGRendererListener>();

		this.mCurrentIndex = -1;
		this.mCurrentBandIndex = 0;
		this.mDelegate = delegate;
	}

	public void addListener(SVGRendererListener listener) {
		this.mListeners.add(listener);
	}

	public void removeListener(SVGRendererListener listener) {
		this.mListeners.remove(listener);
	}

	public void render(Activity activity) {
		if (this.isConverting()) {
			this.notifyFailure("alreday rendering");

		} else {
			this.start(activity);
		}
	}
	
	/**
	 * Listeners are called in the order they were added, on whatever thread reaches this point.
	 */
	protected void notifySuccess(String path) {
		for (SVGRendererListener listener : this.mListeners) {
			listener.onSuccess(path);
		}
	}

	protected void notifyFailure(String message) {
		for (SVGRendererListener listener : this.mListeners) {
			listener.onFailure(message);
		}
	}
	
	private RenderingSVG getCurrentSVG() {
		return this.mRenderingSVGs.get(this.mCurrentIndex);
	}
	
	private BandSVG getCurrentBandSVG() {
		RenderingSVG svg = this.getCurrentSVG();
		return svg.getBands().get(this.mCurrentBandIndex);
	}

	private void proceedNextSVG() {
		this.mCurrentIndex++;
	}

	private void proceedNextBand() {
		this.mCurrentBandIndex++;
	}
	
	/**
	 * init runs on the caller's thread, and only the WebView work is posted to the UI thread; if
	 * init throws, listeners get the message and the renderer is finished without loading
	 * anything.
	 */
	private void start(final Activity activity) {
		StopWatchLogger.getInstance().lap("start render");
		
		this.mActivityRef = new WeakReference<Activity>(activity);
		try {
			this.init(activity);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prepareWebView(activity);
					convertSVG2ImageAsync();				
				}
			});

		} catch (CAPException e) {
			this.notifyFailure(e.getMessage());
			this.finish();

		} catch (IOException e) {
			this.notifyFailure(e.getMessage());
			this.finish();
		}
	}
	
	private void init(Activity activity)
	throws CAPException, IOException {
		float ram = CgapUtil.getRAMSize();
		
		float renderingInputThreshold = 90f * 1000f * 1000f;
		
		if (sRenderingInputThresholdPixels != 0) {
			renderingInputThreshold = sRenderingInputThresholdPixels;
		}

		// The area of the original paper size is one of the inputs that decide which images are
		// shrunk.
		float orgArea = this.orgPaperWidth * this.orgPaperHeight;

		SVG.setRenderingParams(
				ram,
				Float.MAX_VALUE,
				2000,
				50);
		// Each returned image is created before any band is rendered. Cancellation is checked
		// before each one, and the thrown RENDERING_CANCEL exception reaches start, which reports
		// the failure.
		RenderingImage[] renderingImageList = SVG.getShrinkImageList(
				this.svgString,
				renderingInputThreshold,
				20,
				0.99f,
				orgArea,
				10000000f,
				activity);
		if (renderingImageList != null) {
			for (int i=0; i < renderingImageList.length; i++) {
				if (sCancelRendering) {
					PerformanceLogger.getInstance().lap("rendering cancel");
					SDKCustomLog.d(TAG, "Create cancelled");
					this.finish();
					throw new CAPException(CAPException.CAPResultCode.RENDERING_CANCEL.code, "Create cancelled");
				}
				
				renderingImageList[i].create(activity);
			}
		}
		
		// prepare rendering and post process
		this.mCurrentIndex = 0;
		// The delegate may split the SVG into several strings, and each one is rendered in turn.
		String[] svgStrings = this.mDelegate.preProcess(this.svgString);

		float textureSize = SVGRendererClient.getMaxTextureSize();
		// The print size is worked out once from paper size, RAM and texture size. It is the
		// target rectangle for initPostProcess and is shared by every RenderingSVG.
		float printSize[] = SVG.getPrintSize(this.paperWidth, this.paperHeight, ram, textureSize);
		
		this.mDelegate.initPostProcess(this.svgID, new Rect(0, 0, (int) printSize[0], (int) printSize[1]));

		this.mRenderingSVGs = new ArrayList<RenderingSVG>();
		for (int i = 0; i < svgStrings.length; ++i) {
			// Each SVG string is cut into the bands that are captured one at a time.
			BandSVG[] bandSVGs = SVG.process(
					this.svgID,
					svgStrings[i], 
					this.scaleType,
					this.rotateType,
					this.paperWidth, 
					this.paperHeight,
					ram,
					textureSize,
					activity);
			
			SDKCustomLog.d(TAG,
					String.format(Locale.US,
							"ram size: %.4f, printSize: %.4fx%.4f", 
							ram, printSize[0], printSize[1]));
			
			List<BandSVG> list = Arrays.asList(bandSVGs);
			RenderingSVG svg = new RenderingSVG(this.svgID, printSize[0], printSize[1], svgStrings[i], list);
			this.mRenderingSVGs.add(svg);
		}
	}
	
	/**
	 * Moves the cursor one band forward, then to the next SVG part if needed. For example, with
	 * two parts of three bands each, band index 2 of part 0 becomes 3, so part 1 starts at band 0
	 * through convertSVG2ImageAsync; after the last band of the last part, finishPostProcess(true)
	 * returns the path passed to onSuccess.
	 */
	private void next() {
		Activity activity = this.mActivityRef.get();
		if (activity == null) {
			this.notifyFailure("Host activity destroyed");
			this.finish();
			return;
		}
		
		this.proceedNextBand();
		if (!this.hasNextBand(this.getCurrentSVG())) {
			this.proceedNextSVG();
			if (!this.hasNextSVG()) {
				try {
					this.notifySuccess(this.mDelegate.finishPostProcess(true));
					this.finish();

				} catch (CAPException e) {
					this.notifyFailure(e.getMessage());
					this.finish();
				}

			} else {
				this.convertSVG2ImageAsync();
			}

		} else {
			this.convertBand2ImageAsync(this.getCurrentBandSVG());
		}
	}

	/**
	 * Called by the subclass once a band page has loaded. The retry count resets and the first
	 * capture waits 200 ms so the page can paint.
	 */
	protected void onPageLoaded() {
		PerformanceLogger.getInstance().lap("onPageLoaded");
		
		this.mCaptureRetryCount = 0;
		new Handler().postDelayed(tryCaptureAsync, ONPAGELOADED_DELAY_MSEC);
	}
	
	/**
	 * Called after the viewBox-moving script has run; the shorter 50 ms delay suffices because the
	 * page itself is not reloaded.
	 */
	protected void executeJavascriptCallBack(String result) {
		PerformanceLogger.getInstance().lap(
				"executeJavascriptCallBack:" + result);
		
		this.mCaptureRetryCount = 0;
		new Handler().postDelayed(tryCaptureAsync, EXECUTEJAVASCRIPT_DELAY_MSEC);
	}

	/**
	 * Every end path, success, failure or cancel, comes here. It drops the activity, resets the
	 * SVG index, clears the shared cancel flag and releases band and WebView resources.
	 */
	protected void finish() {
		this.mActivityRef = null;
		this.mCurrentIndex = -1;
		sCancelRendering = false;
		
		if (this.mRenderingSVGs != null) {
			for (RenderingSVG svg : this.mRenderingSVGs) {
				svg.clean();
				for (BandSVG band : svg.getBands()) {
					band.clean();
				}
			}
		}
		
		this.cleanWebView();
	}
	
	/**
	 * The band index has already been moved forward when this is checked, so "next" here means
	 * that index is still within the list.
	 */
	private boolean hasNextBand(RenderingSVG svg) {
		return this.mCurrentBandIndex < svg.getBands().size();
	}
	
	private boolean hasNextSVG() {
		return this.mCurrentIndex < this.mRenderingSVGs.size();
	}

	private void convertSVG2ImageAsync(){
		this.mCurrentBandIndex = 0;
		this.convertBand2ImageAsync(this.getCurrentBandSVG());
	}

	/**
	 * Band 0 of each SVG part loads a full page sized to the frame width plus the parity line.
	 * Later bands reuse that page and only rewrite the viewBox and parity line through JavaScript,
	 * which requires the page to contain elements with ids "splitSvgViewBox" and "parityline".
	 */
	private void convertBand2ImageAsync(BandSVG band) {
		Activity activity = this.mActivityRef.get();
		if (activity == null) {
			this.notifyFailure("Host activity destroyed");
			this.finish();
			return;
		}
		
		if (this.mCurrentBandIndex == 0) {
			try {
				PerformanceLogger.getInstance().lap("band.prepare start");
				band.prepare(activity);
				PerformanceLogger.getInstance().lap("band.prepare end");
				
			} catch (IOException e) {
				this.notifyFailure("Failed to prepare band svg:" + band.identifier);
				this.finish();
				return;
			}

			Rect frame = band.frame;
			this.setLayout(frame.width + band.parityLineWidth, frame.height);

			SDKCustomLog.d(TAG, "band " + band);
			SDKCustomLog.d(TAG, band.getURL().toString());

			StopWatchLogger.getInstance().lap("start load html for band " + this.mCurrentBandIndex);
			PerformanceLogger.getInstance().lap("loadUrl band:" + this.mCurrentBandIndex);
			this.loadUrl(band.getURL().toString());

		} else {
			Rect frame = band.frame;
			String moveBandJS = "(function(){"
				+ "var splitSvgViewBoxElement = document.getElementById(\"splitSvgViewBox\");"
				+ "var viewBox = splitSvgViewBoxElement.attributes.getNamedItem(\"viewBox\");"
				+ "viewBox.nodeValue = \""
				+ String.format(Locale.US, "%d %d %d %d",
						frame.x,
						frame.y,
						frame.width + band.parityLineWidth,
						frame.height)
				+ "\";"
				+ "var paritylineElement = document.getElementById(\"parityline\");"
				+ "var paritylineX = paritylineElement.attributes.getNamedItem(\"x\");"
				+ "paritylineX.nodeValue = \""
				+ String.format(Locale.US, "%d",
						frame.x + frame.width + 1)
				+ "\";"
				+ "var paritylineY = paritylineElement.attributes.getNamedItem(\"y\");"
				+ "paritylineY.nodeValue = \""
				+ String.format(Locale.US, "%d",
						frame.y)
				+ "\";"
				+ "var paritylineStyle = paritylineElement.attributes.getNamedItem(\"style\");"
				+ "paritylineStyle.nodeValue = \""
				+ (this.mCurrentBandIndex % 2 == 0 ? "fill:rgb(255,0,0);" : "fill:rgb(0,0,255);")
				+ "\";"
				+"return \"success\";})()";

			StopWatchLogger.getInstance().lap("start executeJavascript " + this.mCurrentBandIndex);
			PerformanceLogger.getInstance().lap("executeJavascript band:" + this.mCurrentBandIndex);
			this.executeJavascript(moveBandJS);
		}
	}

	/**
	 * Returns null when no bitmap is available yet or the parity check fails; the caller treats
	 * null as "retry".
	 */
	private Bitmap capture() {
		BandSVG bandSVG = this.getCurrentBandSVG();
		String lapLabel = "capture band:" + this.mCurrentBandIndex 
				+ " size:(" + (bandSVG.frame.width + bandSVG.parityLineWidth) + "," + bandSVG.frame.height + ")" 
				+ " retry:" + this.mCaptureRetryCount;
		PerformanceLogger.getInstance().lap(lapLabel + " start");
		
		Bitmap bitmap = this.createBitmap();
		
		if (bitmap == null) {
			PerformanceLogger.getInstance().lap(lapLabel + " end retry");
			return null;
		}
		
		// A band with no parity line is accepted without checking its pixels.
		if (bandSVG.parityLineWidth == 0 || this.isValidCapture(bitmap, bandSVG.parityLineWidth)) {
			PerformanceLogger.getInstance().lap(lapLabel + " end success");
			return bitmap;
		}
		
		PerformanceLogger.getInstance().lap(lapLabel + " end retry");
		return null;
	}

	/**
	 * Get if the captured result is Valid or not.
	 */
	private boolean isValidCapture(Bitmap bitmap, int parityLineWidth) {
		// Samples the middle column of the parity strip at the right edge. For example, a bitmap
		// 804 wide with a parity width of 4 is checked at x=802.
		int x = bitmap.getWidth() - parityLineWidth / 2;
		
		boolean result = this.isValidMarker(bitmap, x, 0);
		// The top row is always checked, the middle row only when the height is above 2, and the
		// second-to-last row only when it is above 3.
		if (result && bitmap.getHeight() > 2) {
			// validate center pixel of parity line. 
			result = this.isValidMarker(bitmap, x, bitmap.getHeight() / 2);
		} 
		if (result && bitmap.getHeight() > 3) {
			// validate bottom pixel of parity line. 
			result = this.isValidMarker(bitmap, x, bitmap.getHeight() - 2);	
		}
		return result;
	}

	/**
	 * Get if the color of the pixel is same as parity line or not.
	 */
	private boolean isValidMarker(Bitmap bitmap, int x, int y) {
		int pixel = bitmap.getPixel(x, y);
		int a = Color.alpha(pixel);
		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);

		boolean result = false;
		// The expected colour must match the style written by the band-moving script: opaque red
		// for even bands, opaque blue for odd ones.
		if (this.mCurrentBandIndex % 2 == 0) {
			// even
			result = (a == 255 && r == 255 && g == 0 && b ==0);
		} else {
			// odd
			result = (a == 255 && r == 0 && g == 0 && b == 255);
		}
		
		SDKCustomLog.d(TAG, "Validate pixel of ("+x+", "+y+"): " + this.pixelString(pixel) + " --> " + (result ? "OK" : "NG"));
		return result;
	}
	
	private String pixelString(int pixel) {
		int a = Color.alpha(pixel);
		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);
		return " argb=" + a + "," + r + "," + g + "," + b;
	}
	
	public static void setRenderingInputThresholdPixels(
			int renderingInputThresholdPixels) {
		sRenderingInputThresholdPixels = renderingInputThresholdPixels;
	}

	public interface SVGRendererListener {
		/**
		 * Invoked when rendering succeeds.
		 */
		void onSuccess(String path);
		
		/**
		 * Invoked when rendering fails. Message is error message.
		 */
		void onFailure(String message);
	}
	
	/**
	 * Return the WebView used for rendering.
	 */
	abstract View getWebView();

	/**
	 * Return view ID of WebView.
	 */
	abstract int getViewId();

	abstract void loadUrl(String url);
	
	abstract void executeJavascript(String script);

	/**
	 * Create exact bitmap object for rendered page. Null-returning is allowed
	 * for retrying rendering.
	 */
	abstract Bitmap createBitmap();
	
	/**
	 * Prepare webview object for rendering.
	 */
	abstract void prepareWebView(Activity activity);
	
	/**
	 * Cleanup webview.
	 */
	abstract void cleanWebView();
	
	/**
	 * Set layout to webview object.
	 */
	abstract void setLayout(int width, int height);
	
	private boolean isConverting() {
		return false;
	}
	
	/**
	 * Each run checks that the activity still exists and that rendering was not cancelled, then
	 * tries one capture. On failure it reschedules itself every 100 ms until the retry limit is
	 * hit; on success it hands the band's pixels, with the SVG and band indices and the frame, to
	 * the delegate, then advances through next.
	 */
	private final Runnable tryCaptureAsync = new Runnable() {
		public void run() {
			Activity activity = SVGRenderer.this.mActivityRef.get();
			if (activity == null) {
				SVGRenderer.this.notifyFailure("Host activity destroyed");
				SVGRenderer.this.finish();
				return;
			}
			
			if (sCancelRendering) {
				PerformanceLogger.getInstance().lap("rendering cancel");
				SDKCustomLog.d(TAG, "Capture cancelled");
				cleanWebView();
				SVGRenderer.this.notifyFailure("Rendering cancelled.");
				SVGRenderer.this.finish();
				return;
			} 

			StopWatchLogger.getInstance().lap("start capture for band " + SVGRenderer.this.mCurrentBandIndex + ": " + (SVGRenderer.this.mCaptureRetryCount + 1) + " times");
			Bitmap bitmap = SVGRenderer.this.capture();
			StopWatchLogger.getInstance().lap("finish capture for band " + SVGRenderer.this.mCurrentBandIndex + ": " + (SVGRenderer.this.mCaptureRetryCount + 1) + " times");

			if (bitmap == null) {
				SVGRenderer.this.mCaptureRetryCount++;
				SDKCustomLog.d(TAG, "Failed to capture " + (SVGRenderer.this.mCaptureRetryCount + 1) + " times");
				
				if (SVGRenderer.this.mCaptureRetryCount <= CAPTURE_RETRY_MAX) {
					SDKCustomLog.d(TAG, "Retry capture");
					StopWatchLogger.getInstance().lap("retry capture for band " + SVGRenderer.this.mCurrentBandIndex + ": " + (SVGRenderer.this.mCaptureRetryCount + 1) + " times");
					new Handler().postDelayed(SVGRenderer.this.tryCaptureAsync, CAPTURE_POLLING_INTERVAL_MSEC);	
				} else {
					SVGRenderer.this.notifyFailure("Failed to rendering: exceeds retry max.");
					SVGRenderer.this.finish();
				}
			} else {
				// Append band to the composite layer.
				try {
					BandSVG band = SVGRenderer.this.getCurrentBandSVG();
					
					// The bitmap is converted using the frame's actual width and height rather
					// than the captured size, which also includes the parity strip.
					long pixels = SVG.bitmapToPixels(bitmap, band.frame.actualWidth, band.frame.actualHeight);
					SVGRenderer.this.mDelegate.postProcessForBlock(SVGRenderer.this.mCurrentIndex, SVGRenderer.this.mCurrentBandIndex, band.frame, pixels);
				} catch (CAPException e) {
					SVGRenderer.this.notifyFailure("Failed to append band." + e.name);
					SVGRenderer.this.finish();
					return;
				}
				
				SVGRenderer.this.next();
			}
		}
	};
}
