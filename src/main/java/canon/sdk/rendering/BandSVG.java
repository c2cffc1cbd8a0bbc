package canon.sdk.rendering;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * A band of a rendering: its frame in output pixels and its page, which shows the frame through
 * the viewBox of the svg element "splitSvgViewBox" (1 unit = 1 pixel) with the parity line
 * "parityline" right of it.
 */
class BandSVG {
	final String identifier;
	final Rect frame;
	final int parityLineWidth;
	/** The SVG placed on the print size. */
	private final String mContent;
	private final File mPage;

	BandSVG(String identifier, Rect frame, int parityLineWidth, String content, File dir) {
		this.identifier = identifier;
		this.frame = frame;
		this.parityLineWidth = parityLineWidth;
		this.mContent = content;
		this.mPage = new File(dir, identifier + ".html");
	}

	/** Writes the page. */
	void prepare(Activity activity) throws IOException {
		int width = frame.width + parityLineWidth;
		String page = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body style=\"margin:0\">"
				+ String.format(Locale.US, "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
						+ " id=\"splitSvgViewBox\" style=\"display:block\" width=\"%d\" height=\"%d\" viewBox=\"%d %d %d %d\">",
						width, frame.height, frame.x, frame.y, width, frame.height)
				+ mContent
				+ String.format(Locale.US, "<rect id=\"parityline\" x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" style=\"fill:rgb(255,0,0);\"/>",
						frame.x + frame.width + 1, frame.y, parityLineWidth, frame.height)
				+ "</svg></body></html>";
		Files.write(mPage.toPath(), page.getBytes(StandardCharsets.UTF_8));
	}

	Uri getURL() {
		return Uri.fromFile(mPage);
	}

	void clean() {
		mPage.delete();
	}

	@Override
	public String toString() {
		return identifier + " " + frame;
	}
}
