package canon.sdk.rendering;

import java.util.List;

/**
 * One SVG of a rendering job at its print size, with its bands.
 */
class RenderingSVG {
	final String identifier;
	final float printWidth;
	final float printHeight;
	private String mSvg;
	private final List<BandSVG> mBands;

	RenderingSVG(String identifier, float printWidth, float printHeight, String svg, List<BandSVG> bands) {
		this.identifier = identifier;
		this.printWidth = printWidth;
		this.printHeight = printHeight;
		this.mSvg = svg;
		this.mBands = bands;
	}

	List<BandSVG> getBands() {
		return mBands;
	}

	/** Releases the SVG text and the band pixels no encoder took. */
	void clean() {
		mSvg = null;
		SVG.releasePixels();
	}
}
