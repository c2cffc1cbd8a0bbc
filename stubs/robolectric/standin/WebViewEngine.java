/*
 * Stand-in for the WebView's engine under Robolectric, whose WebView loads and draws nothing: it
 * takes the size and place its layout gives, finishes page loads, applies the attribute changes scripts make
 * (getElementById("id") ... getNamedItem("name") ... nodeValue = "value"), and draws the page's
 * svg element with androidsvg on a white page. The tests and the start command install it with
 * @Config(shadows = WebViewEngine.class), in Robolectric's native graphics mode.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import java.io.File;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Replaces the WebView's loading, scripting, layout and drawing: loadUrl parses the file at the
 * URL's path into a DOM, evaluateJavascript edits that DOM by text pattern, and onDraw renders its
 * first svg element onto white, whereas a real WebView fetches any URL and runs the page's
 * scripts.
 */
@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {

    private static final Pattern SCRIPT_STEP = Pattern.compile(
            "getElementById\\(\"([^\"]*)\"\\)|getNamedItem\\(\"([^\"]*)\"\\)|nodeValue = \"([^\"]*)\"|return \"([^\"]*)\"");

    private static final String SAX_PARSERS = "javax.xml.parsers.SAXParserFactory";

    @RealObject
    private WebView webView;
    private Document page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            page = factory.newDocumentBuilder().parse(new File(Uri.parse(url).getPath()));
        } catch (Exception e) {
            page = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(webView, url));
    }

    /**
     * No script runs here, unlike a real WebView, which executes the JavaScript and accepts a null
     * callback: only the matched getElementById, getNamedItem, nodeValue and return steps take
     * effect, in order, and a null callback is dereferenced.
     */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Element element = null;
        String name = null;
        String result = "null";
        Matcher step = SCRIPT_STEP.matcher(script);
        while (step.find()) {
            if (step.group(1) != null) {
                element = elementById(step.group(1));
            } else if (step.group(2) != null) {
                name = step.group(2);
            } else if (step.group(3) != null && element != null) {
                element.setAttribute(name, step.group(3));
            } else if (step.group(4) != null) {
                result = "\"" + step.group(4) + "\"";
            }
        }
        String value = result;
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
    }

    /** Takes the size the layout gives. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
                ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
    }

    /** Sets the frame, as the engine does through the WebView's private access. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        Object access = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                WebView.class.getClassLoader(), "android.webkit.WebView$PrivateAccess"), ClassParameter.from(WebView.class, webView));
        return ReflectionHelpers.callInstanceMethod(access, "super_setFrame", ClassParameter.from(int.class, left),
                ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (page == null) {
            return;
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter svg = new StringWriter();
            transformer.transform(new DOMSource(page.getElementsByTagNameNS("*", "svg").item(0)), new StreamResult(svg));
            SVG drawing;
            System.setProperty(SAX_PARSERS, NamespaceAwareParsers.class.getName());
            try {
                drawing = SVG.getFromString(svg.toString());
            } finally {
                System.clearProperty(SAX_PARSERS);
            }
            drawing.registerExternalFileResolver(new SVGExternalFileResolver() {
                @Override
                public Bitmap resolveImage(String href) {
                    return BitmapFactory.decodeFile(Uri.parse(href).getPath());
                }
            });
            drawing.renderToCanvas(canvas);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * androidsvg reads with the platform's SAX parser, which is namespace aware on Android and
     * only when asked on the JVM.
     */
    public static final class NamespaceAwareParsers extends SAXParserFactory {
        private final SAXParserFactory parsers = SAXParserFactory.newDefaultInstance();

        /**
         * Calls to setNamespaceAware or setValidating on this factory change only its own flags
         * and are not passed to the wrapped one, so its parsers stay namespace aware whatever the
         * caller asks, unlike a default factory.
         */
        public NamespaceAwareParsers() {
            parsers.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return parsers.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException,
                SAXNotSupportedException {
            parsers.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException,
                SAXNotSupportedException {
            return parsers.getFeature(name);
        }
    }

    private Element elementById(String id) {
        NodeList all = page.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            if (id.equals(((Element) all.item(i)).getAttribute("id"))) {
                return (Element) all.item(i);
            }
        }
        return null;
    }
}
