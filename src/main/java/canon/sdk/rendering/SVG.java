package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A saved SVG, and the SVG work of rendering: print size, images to shrink, bands and their pixels.
 */
public class SVG {

	private static final String TAG = SVG.class.getName();

	private static final String XLINK = "http://www.w3.org/1999/xlink";

	/** Width of the parity line right of each band; 2 or more, as SVGRenderer samples its middle. */
	static final int PARITY_LINE_WIDTH = 4;

	/** preserveAspectRatio of the SVG on the paper by scaleType: fit, fill, stretch. */
	private static final String[] SCALE_TYPES = {"xMidYMid meet", "xMidYMid slice", "none"};

	/** Placement of the SVG on the paper by rotateType: quarter turns clockwise. */
	private static final String[] ROTATE_TYPES = {
			"translate(0 0)", "translate(%1$d 0) rotate(90)", "translate(%1$d %2$d) rotate(180)", "translate(0 %2$d) rotate(270)"};

	private static float sMaxRenderingPixels = Float.MAX_VALUE;
	private static int sMaxBandSide = 2000;
	private static int sMinBandSide = 50;

	private static final Map<Long, int[]> sPixels = new ConcurrentHashMap<Long, int[]>();
	private static final AtomicLong sLastPixels = new AtomicLong();

	public final String name;
	public final String content;
	public final String metaDataJsonStr;
	public final String[] imageIds;
	public final String thumbnailPath;

	private SVG(String name, String content, String metaDataJsonStr, String[] imageIds, String thumbnailPath) {
		this.name = name;
		this.content = content;
		this.metaDataJsonStr = metaDataJsonStr;
		this.imageIds = imageIds;
		this.thumbnailPath = thumbnailPath;
	}

	/** The saved SVG as saveSVG takes it: name, content, metaData, imageIdList, thumbnailPath. */
	public JSONObject toJSONObject() throws JSONException {
		return new JSONObject()
				.put("name", name)
				.put("content", content)
				.put("metaData", metaDataJsonStr)
				.put("imageIdList", new JSONArray(Arrays.asList(imageIds)))
				.put("thumbnailPath", thumbnailPath);
	}

	/* saved SVGs */

	/**
	 * Saves the SVG under its name, replacing one of the same name, with a copy of its
	 * thumbnail. A name that is no plain file name is not saved.
	 */
	public static synchronized boolean saveSVG(String content, String name, String metaData, String[] imageIds,
			String thumbnailPath, Context context) throws IOException, JSONException {
		if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
			return false;
		}
		File dir = FileUtil.getSVGDir(context);
		File thumbnail = new File(thumbnailPath.startsWith("file:") ? Uri.parse(thumbnailPath).getPath() : thumbnailPath);
		if (thumbnail.isFile()) {
			File copy = new File(dir, name + "_thumbnail." + FileUtil.getExtension(thumbnail));
			if (!copy.equals(thumbnail)) {
				Files.copy(thumbnail.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			thumbnailPath = copy.getAbsolutePath();
		}
		SVG svg = new SVG(name, content, metaData, imageIds, thumbnailPath);
		Files.write(new File(dir, name + ".json").toPath(), svg.toJSONObject().toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}

	/** The saved SVG of that name, null if there is none. */
	public static SVG loadSVG(String name, Context context) throws IOException, JSONException {
		File file = new File(FileUtil.getSVGDir(context), name + ".json");
		if (!file.isFile()) {
			return null;
		}
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		JSONArray ids = json.getJSONArray("imageIdList");
		String[] imageIds = new String[ids.length()];
		for (int i = 0; i < imageIds.length; i++) {
			imageIds[i] = ids.getString(i);
		}
		return new SVG(json.getString("name"), json.getString("content"), json.getString("metaData"), imageIds,
				json.getString("thumbnailPath"));
	}

	public static synchronized boolean deleteSVG(String name, Context context) throws IOException, JSONException {
		SVG svg = loadSVG(name, context);
		if (svg == null) {
			return false;
		}
		if (svg.thumbnailPath.startsWith(FileUtil.getSVGDir(context).getAbsolutePath())) {
			new File(svg.thumbnailPath).delete();
		}
		return new File(FileUtil.getSVGDir(context), name + ".json").delete();
	}

	/** Saved SVGs in the order of their names, count of them from offset on. */
	public static SVGList getSVGList(Context context, int offset, int count) throws IOException, JSONException {
		String[] files = FileUtil.getSVGDir(context).list();
		List<String> names = new ArrayList<String>();
		for (String file : files) {
			if (file.endsWith(".json")) {
				names.add(file.substring(0, file.length() - ".json".length()));
			}
		}
		names.sort(null);
		List<SVG> page = new ArrayList<SVG>();
		for (int i = Math.max(offset, 0); i < names.size() && i - offset < count; i++) {
			page.add(loadSVG(names.get(i), context));
		}
		return new SVGList(names.size(), page);
	}

	/**
	 * Records an image's size in the folder's parameter file, which holds every image's
	 * entry: "<identifier>.width" and "<identifier>.height".
	 */
	public static synchronized void saveImageParams(String dir, String identifier, String fileName, int width, int height)
			throws IOException, CAPException {
		File file = new File(dir, fileName);
		Properties params = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				params.loadFromXML(in);
			}
		}
		params.setProperty(identifier + ".width", String.valueOf(width));
		params.setProperty(identifier + ".height", String.valueOf(height));
		try (OutputStream out = new FileOutputStream(file)) {
			params.storeToXML(out, null);
		}
	}

	/* rendering */

	/**
	 * @param ram RAM size in bytes; getPrintSize and process take it as they run
	 * @param maxRenderingPixels most pixels of the print size
	 * @param maxBandSide longest side of a band
	 * @param minBandSide shortest side of a band, whatever the texture size
	 */
	static void setRenderingParams(float ram, float maxRenderingPixels, int maxBandSide, int minBandSide) {
		sMaxRenderingPixels = maxRenderingPixels;
		sMaxBandSide = maxBandSide;
		sMinBandSide = minBandSide;
	}

	/**
	 * The output size in pixels: the paper's, scaled down to the most pixels the RAM allows
	 * (83,886,080 up to 2 GiB, 167,772,160 up to 4 GiB, 335,544,320 above).
	 */
	static float[] getPrintSize(float paperWidth, float paperHeight, float ram, float maxTextureSize) {
		float max = Math.min(sMaxRenderingPixels, ram <= SVGRenderer.MAX_MEMORY_2GB ? SVGRenderer.MAX_PIXELSIZE_2GB
				: ram <= SVGRenderer.MAX_MEMORY_4GB ? SVGRenderer.MAX_PIXELSIZE_4GB : SVGRenderer.MAX_PIXELSIZE_8GB);
		float scale = paperWidth * paperHeight > max ? (float) Math.sqrt(max / (paperWidth * paperHeight)) : 1f;
		return new float[] {(int) (paperWidth * scale), (int) (paperHeight * scale)};
	}

	/**
	 * The SVG's local images with more pixels than their share of the paper needs. An image's
	 * share of thresholdPixels is its area on the paper over the paper's area, and no less
	 * than minPixels; ratio leaves a margin under it, and a shrunk side is minSide at least.
	 */
	static RenderingImage[] getShrinkImageList(String svg, float thresholdPixels, int minSide, float ratio,
			float orgPaperArea, float minPixels, Activity activity) throws CAPException, IOException {
		File dir = FileUtil.getRendererDir(activity);
		List<RenderingImage> list = new ArrayList<RenderingImage>();
		NodeList images = parse(svg).getElementsByTagNameNS("*", "image");
		for (int i = 0; i < images.getLength(); i++) {
			Element image = (Element) images.item(i);
			File file = localFile(image);
			if (file == null) {
				continue;
			}
			Pair<Integer, Integer> size = FileUtil.getBitmapSize(file);
			float share = number(image.getAttribute("width")) * number(image.getAttribute("height")) / orgPaperArea;
			float limit = Math.max(minPixels, thresholdPixels * share) * ratio;
			float pixels = (float) size.first * size.second;
			if (pixels > limit) {
				float scale = (float) Math.sqrt(limit / pixels);
				list.add(new RenderingImage(file, RenderingImage.shrunkFile(dir, file),
						Math.max(minSide, (int) (size.first * scale)), Math.max(minSide, (int) (size.second * scale))));
			} else {
				// A copy left by an earlier job must not stand in for this job's image.
				RenderingImage.shrunkFile(dir, file).delete();
			}
		}
		return list.toArray(new RenderingImage[0]);
	}

	/**
	 * Places the SVG on the paper (scaled by scaleType, turned by rotateType) and cuts the
	 * print size into bands of one size, row by row; the bands at the right and bottom edges
	 * keep only their part inside (actualWidth, actualHeight).
	 */
	static BandSVG[] process(String svgID, String svg, int scaleType, int rotateType, float paperWidth,
			float paperHeight, float ram, float textureSize, Activity activity) throws CAPException, IOException {
		if (scaleType < 0 || scaleType >= SCALE_TYPES.length || rotateType < 0 || rotateType >= ROTATE_TYPES.length) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "scaleType or rotateType out of range");
		}
		float[] printSize = getPrintSize(paperWidth, paperHeight, ram, textureSize);
		int width = (int) printSize[0];
		int height = (int) printSize[1];
		File dir = FileUtil.getRendererDir(activity);

		Element root = parse(svg).getDocumentElement();
		if (!root.hasAttribute("viewBox")) {
			float w = number(root.getAttribute("width"));
			float h = number(root.getAttribute("height"));
			if (w <= 0 || h <= 0) {
				throw new CAPException(CAPException.CAPResultCode.FAILED.code, "SVG has no size");
			}
			root.setAttribute("viewBox", "0 0 " + w + " " + h);
		}
		boolean turned = rotateType % 2 == 1;
		root.setAttribute("x", "0");
		root.setAttribute("y", "0");
		root.setAttribute("width", String.valueOf(turned ? height : width));
		root.setAttribute("height", String.valueOf(turned ? width : height));
		root.setAttribute("preserveAspectRatio", SCALE_TYPES[scaleType]);
		NodeList images = root.getElementsByTagNameNS("*", "image");
		for (int i = 0; i < images.getLength(); i++) {
			File file = localFile((Element) images.item(i));
			if (file != null && RenderingImage.shrunkFile(dir, file).isFile()) {
				((Element) images.item(i)).setAttributeNS(XLINK, "xlink:href", Uri.fromFile(RenderingImage.shrunkFile(dir, file)).toString());
				((Element) images.item(i)).removeAttribute("href");
			}
		}
		String content = "<g transform=\"" + String.format(Locale.US, ROTATE_TYPES[rotateType], width, height) + "\">"
				+ serialize(root) + "</g>";

		int side = Math.max(sMinBandSide, Math.min(sMaxBandSide, (int) textureSize - PARITY_LINE_WIDTH));
		int bandWidth = Math.min(side, width);
		int bandHeight = Math.min(side, height);
		List<BandSVG> bands = new ArrayList<BandSVG>();
		for (int y = 0; y < height; y += bandHeight) {
			for (int x = 0; x < width; x += bandWidth) {
				Rect frame = new Rect(x, y, bandWidth, bandHeight, Math.min(bandWidth, width - x), Math.min(bandHeight, height - y));
				bands.add(new BandSVG(svgID + "_" + bands.size(), frame, PARITY_LINE_WIDTH, content, dir));
			}
		}
		SDKCustomLog.d(TAG, bands.size() + " bands of " + bandWidth + "x" + bandHeight + " for " + width + "x" + height);
		return bands.toArray(new BandSVG[0]);
	}

	/** The file of an image element's link, null if it is no local file. */
	private static File localFile(Element image) {
		String href = image.hasAttributeNS(XLINK, "href") ? image.getAttributeNS(XLINK, "href") : image.getAttribute("href");
		File file = new File(href.startsWith("file:") ? Uri.parse(href).getPath() : href);
		return (href.startsWith("/") || href.startsWith("file:")) && file.isFile() ? file : null;
	}

	/** The number at the start of a length ("100", "100px"), 0 if there is none. */
	private static float number(String value) {
		try {
			return Float.parseFloat(value.replaceAll("[a-z]+$", "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Document parse(String svg) throws CAPException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// The document type names nothing the drawing needs, and would be fetched.
			String document = svg.replaceFirst("(?s)<!DOCTYPE[^\\[>]*(\\[.*?\\])?\\s*>", "");
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(document)));
		} catch (Exception e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Invalid SVG: " + e.getMessage());
		}
	}

	private static String serialize(Element element) throws CAPException {
		try {
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Invalid SVG: " + e.getMessage());
		}
	}

	/* pixels */

	/** Copies the top left width x height pixels of the bitmap and returns their handle. */
	static long bitmapToPixels(Bitmap bitmap, int width, int height) throws CAPException {
		if (width > bitmap.getWidth() || height > bitmap.getHeight()) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "Bitmap smaller than " + width + "x" + height);
		}
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		long handle = sLastPixels.incrementAndGet();
		sPixels.put(handle, pixels);
		return handle;
	}

	/** The ARGB pixels of a handle, which is then released. */
	static int[] takePixels(long handle) throws CAPException {
		int[] pixels = sPixels.remove(handle);
		if (pixels == null) {
			throw new CAPException(CAPException.CAPResultCode.FAILED.code, "No pixels of " + handle);
		}
		return pixels;
	}

	/** Releases the pixels no encoder took. Rendering runs one job at a time. */
	static void releasePixels() {
		sPixels.clear();
	}
}
