package canon.sdk.rendering;

/**
 * Receives the rendered bands of an SVGRenderer and writes the output image.
 */
public interface SVGRendererDelegate {

	/** Splits the SVG into the documents to render, in order. */
	String[] preProcess(String svg) throws CAPException;

	/** Opens the output image of the given id and size. */
	void initPostProcess(String id, Rect outerRect) throws CAPException;

	/** Takes the pixels of one band (a handle of SVG.bitmapToPixels). */
	void postProcessForBlock(int svgIndex, int bandIndex, Rect targetRect, long rgbaPtr) throws CAPException;

	/** Closes the output image and returns its path. */
	String finishPostProcess(boolean needEndTrim) throws CAPException;
}
