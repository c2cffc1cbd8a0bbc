package jp.co.fenrovex.cpappmisc;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a downloaded body for FileTransfer.
 */
public class FileUtils {

    public FileUtils() {
    }

    /**
     * Saves the body to the target file (a path or a file: URL) and returns the body as Base64.
     */
    public String saveFileToBase64(String target, InputStream in, String objectId) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        File file = new File(target.startsWith("file:") ? Uri.parse(target).getPath() : target);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            body.writeTo(out);
        }
        return Base64.encodeToString(body.toByteArray(), Base64.NO_WRAP);
    }
}
