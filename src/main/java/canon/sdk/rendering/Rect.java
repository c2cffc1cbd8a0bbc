package canon.sdk.rendering;

/**
 * Area in output pixels. actualWidth and actualHeight are the part of it that holds the image:
 * a band at the right or bottom edge is rendered at the full band size and kept only in part.
 */
public class Rect {
	public final int x;
	public final int y;
	public final int width;
	public final int height;
	public final int actualWidth;
	public final int actualHeight;

	public Rect(int x, int y, int width, int height) {
		this(x, y, width, height, width, height);
	}

	public Rect(int x, int y, int width, int height, int actualWidth, int actualHeight) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.actualWidth = actualWidth;
		this.actualHeight = actualHeight;
	}

	@Override
	public String toString() {
		return "Rect(" + x + "," + y + " " + width + "x" + height + " actual " + actualWidth + "x" + actualHeight + ")";
	}
}
