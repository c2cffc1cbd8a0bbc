package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import java.io.File;
import java.io.IOException;

/**
 * Folder making and removal.
 */
public class HandlingDir {

    /**
     * Puts a ".nomedia" file in the folder so that the media scanner leaves it out. A null or
     * empty path does nothing.
     */
    public static void makeNoMediaFile(String dir) {
        if (dir == null || dir.isEmpty()) {
            return;
        }
        try {
            new File(dir).mkdirs();
            new File(dir, ".nomedia").createNewFile();
        } catch (IOException e) {
            // the folder stays visible to the media scanner
        }
    }

    /**
     * Makes the folder and its parents.
     *
     * @param path    the folder
     * @param noMedia true to hide it from the media scanner
     * @return the folder, or null for a null or empty path or when it can't be made
     */
    public static File mkdir(String path, boolean noMedia) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File dir = new File(path);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }
        if (noMedia) {
            makeNoMediaFile(path);
        }
        return dir;
    }

    /**
     * Deletes the folder with everything in it; a missing one is left as it is.
     */
    public static void deldir(String path) throws IOException {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deldir(file.getPath());
            }
        }
        if (dir.exists() && !dir.delete()) {
            throw new IOException("cannot delete " + path);
        }
    }
}
