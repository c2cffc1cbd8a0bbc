/*
 * Supplies the WebView side of SVGRenderer: prepareWebView builds a JavaScript-enabled WebView,
 * attaches it far off screen to the activity's decor view and reports each finished page load to
 * onPageLoaded. setLayout sizes it, loadUrl and executeJavascript drive it with script results
 * passed to executeJavascriptCallBack, createBitmap draws it, and cleanWebView detaches and
 * destroys it.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Renders the band pages in a WebView laid out off screen, one CSS pixel to one pixel.
 */
class WebViewSVGRenderer extends SVGRenderer {

	private final int mViewId = View.generateViewId();
	private WebView mWebView;

	WebViewSVGRenderer(String svgID, String svgString, float paperWidth, float paperHeight, float orgPaperWidth,
			float orgPaperHeight, int scaleType, int rotateType, SVGRendererDelegate delegate) {
		super(svgID, svgString, paperWidth, paperHeight, orgPaperWidth, orgPaperHeight, scaleType, rotateType, delegate);
	}

	@Override
	View getWebView() {
		return mWebView;
	}

	@Override
	int getViewId() {
		return mViewId;
	}

	@Override
	void prepareWebView(Activity activity) {
		// Must run before any WebView is created, so that draw() paints the whole page and not
		// only the visible part.
		WebView.enableSlowWholeDocumentDraw();
		mWebView = new WebView(activity);
		mWebView.setId(mViewId);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.setInitialScale(100);
		// Moved far left so the attached view stays out of sight while it is still laid out and
		// drawn.
		mWebView.setTranslationX(-100000f);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				onPageLoaded();
			}
		});
		((ViewGroup) activity.getWindow().getDecorView()).addView(mWebView, new FrameLayout.LayoutParams(1, 1));
	}

	@Override
	void setLayout(int width, int height) {
		mWebView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		// Measures and lays out at once instead of waiting for a layout pass, so the size is set
		// before a page loads or createBitmap reads it.
		mWebView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		mWebView.layout(0, 0, width, height);
	}

	@Override
	void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	@Override
	void executeJavascript(String script) {
		mWebView.evaluateJavascript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				executeJavascriptCallBack(value);
			}
		});
	}

	@Override
	Bitmap createBitmap() {
		// Returns null until setLayout has given the view a nonzero size.
		if (mWebView == null || mWebView.getWidth() == 0 || mWebView.getHeight() == 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(mWebView.getWidth(), mWebView.getHeight(), Bitmap.Config.ARGB_8888);
		mWebView.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	void cleanWebView() {
		// The field is cleared at once so later calls see null; removal and destroy are posted to
		// the main looper, where WebView calls belong.
		final WebView webView = mWebView;
		mWebView = null;
		if (webView != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (webView.getParent() != null) {
						((ViewGroup) webView.getParent()).removeView(webView);
					}
					webView.destroy();
				}
			});
		}
	}
}
