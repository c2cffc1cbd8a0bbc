package canon.sdk.rendering;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The device's RAM size and file helpers.
 */
public class CgapUtil {

	private static float sRAMSize = Runtime.getRuntime().maxMemory();

	/**
	 * Reads the total RAM (MemTotal of /proc/meminfo) once. Without it the Java heap limit
	 * stands.
	 */
	public static void loadRAMSize() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					sRAMSize = Float.parseFloat(line.replaceAll("[^0-9]", "")) * 1024f;
					return;
				}
			}
		} catch (IOException | NumberFormatException e) {
			SDKCustomLog.printStackTrace(e);
		}
	}

	/** RAM size in bytes. */
	public static float getRAMSize() {
		return sRAMSize;
	}

	public static byte[] convImageToByte(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}
}
