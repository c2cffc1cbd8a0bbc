package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.os.Environment;

/**
 * The app's folder paths and the table of supported file types.
 */
public class FileDefine {

    /** App folders; FileUtil.initializeDefinition sets them. */
    public static String APP_DIR;
    public static String THUMB_DIR;
    public static String WORK_DIR;
    public static String TEMP_PATH_DIR;
    public static String CONTENTS_THUMB_DIR;
    public static String ALM_LOG_FILEPATH;

    /** Public folders for scanned images and PDFs, made before Android 10 only. */
    public static String SCANNED_IMG_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/CPapp";
    public static String SCANNED_PDF_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/CPapp";

    /** Folders that file lists never walk: the apps' own data. */
    public static final String[] EXCLUSION_FOLDER_LIST = {
            Environment.getExternalStorageDirectory() + "/Android",
    };

    /**
     * Parallel lists sharing one index. Format codes: images 0 JPEG, 5 PNG, 6 BMP, 7 GIF, 8 HEIF;
     * documents 1 PDF, 2 Word, 3 Excel, 4 PowerPoint.
     */
    public static final String[] MIME_LIST = {
            "image/jpeg",
            "image/jpeg",
            "application/pdf",
            "application/msword",
            "application/vnd.ms-excel",
            "application/vnd.ms-powerpoint",
            "image/png",
            "image/bmp",
            "image/gif",
            "image/heif",
            "image/heic",
    };
    public static final String[] EXT_LIST = {
            ".jpg",
            ".jpeg",
            ".pdf",
            ".doc",
            ".xls",
            ".ppt",
            ".png",
            ".bmp",
            ".gif",
            ".heif",
            ".heic",
    };
    public static final int[] FORMAT_LIST = {
            0,
            0,
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            8,
    };
}
