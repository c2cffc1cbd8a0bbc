/*
 * Stand-in for the native image engine behind IBWrapper (not on these machines): simple filters
 * in plain Java on ARGB pixels, each with one parameter, its strength "level" from 0 to 100.
 */
package canon.sdk.imageprocessing;

public class CIB {

	/** Shortest side of an image the engine takes. */
	public static final int IMAGESIZE_MIN = 32;

	public static final int AUTO_IMAGE_FIX = 0;
	public static final int AUTO_REDEYE_REMOVAL = 1;
	public static final int SEPIA_TRANS = 2;
	public static final int ART_FILTER = 3;

	/** The filters' names, by number. */
	public static final String[] FILTERS = {"autoImageFix", "autoRedeyeRemoval", "sepiaTrans", "artFilter"};

	private static final int DEFAULT_LEVEL = 50;

	private static final int[] sLevels = new int[FILTERS.length];

	static {
		init();
	}

	/** Sets every parameter to its default. */
	public static synchronized boolean init() {
		java.util.Arrays.fill(sLevels, DEFAULT_LEVEL);
		return true;
	}

	/** False for a level out of 0 to 100. */
	public static synchronized boolean setLevel(int filter, int level) {
		if (level < 0 || level > 100) {
			return false;
		}
		sLevels[filter] = level;
		return true;
	}

	public static synchronized int getLevel(int filter) {
		return sLevels[filter];
	}

	/** Applies a filter to the pixels in place. */
	public static void apply(int filter, int[] argb) {
		float level = getLevel(filter) / 100f;
		int[] low = {255, 255, 255};
		int[] high = {0, 0, 0};
		for (int color : argb) {
			for (int c = 0; c < 3; c++) {
				int v = color >> (16 - 8 * c) & 0xff;
				low[c] = Math.min(low[c], v);
				high[c] = Math.max(high[c], v);
			}
		}
		// Art filter: posterized to 32 tones at level 0, down to 2 at level 100.
		int tones = 32 - Math.round(30 * level);
		// Auto fix and sepia are blended with the image by level; the others set their threshold or tones by it.
		float blend = filter == AUTO_IMAGE_FIX || filter == SEPIA_TRANS ? level : 1;
		for (int i = 0; i < argb.length; i++) {
			int r = argb[i] >> 16 & 0xff;
			int g = argb[i] >> 8 & 0xff;
			int b = argb[i] & 0xff;
			float[] out = {r, g, b};
			switch (filter) {
			case AUTO_IMAGE_FIX:
				// Levels stretched per channel to the full range, which also balances white.
				for (int c = 0; c < 3; c++) {
					if (high[c] > low[c]) {
						out[c] = (out[c] - low[c]) * 255f / (high[c] - low[c]);
					}
				}
				break;
			case AUTO_REDEYE_REMOVAL:
				// Red far above green and blue (3 times at level 0, 1.5 times at 100) loses its red.
				if (r > 80 && r > (3 - 1.5f * level) * Math.max(g, b)) {
					out[0] = (g + b) / 2f;
				}
				break;
			case SEPIA_TRANS:
				out[0] = 0.393f * r + 0.769f * g + 0.189f * b;
				out[1] = 0.349f * r + 0.686f * g + 0.168f * b;
				out[2] = 0.272f * r + 0.534f * g + 0.131f * b;
				break;
			default:
				for (int c = 0; c < 3; c++) {
					out[c] = Math.round(out[c] * (tones - 1) / 255f) * 255f / (tones - 1);
				}
				break;
			}
			int color = argb[i] & 0xff000000;
			for (int c = 0; c < 3; c++) {
				float v = (c == 0 ? r : c == 1 ? g : b) * (1 - blend) + out[c] * blend;
				color |= Math.max(0, Math.min(255, Math.round(v))) << (16 - 8 * c);
			}
			argb[i] = color;
		}
	}
}
