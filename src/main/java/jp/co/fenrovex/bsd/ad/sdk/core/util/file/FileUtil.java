/*
 * Classifies files as printable images or documents by MIME type or extension, and prepares the
 * app's working directories. The format lookups rely on three parallel arrays in FileDefine: index
 * i of EXT_LIST and MIME_LIST maps to the format kind FORMAT_LIST[i]. Format kinds 0 and 5–8 count
 * as images and 1–4 as documents; any other listed kind is unavailable. initializeDefinition fills
 * the directory paths and init_mkdir creates them, re-running initialization once if the first
 * creation attempt fails.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;

public class FileUtil {

    /**
     * Availability results: an empty or missing input gives UNKNOWN, and a non-empty value that is
     * not in the table gives UNAVAILABLE.
     */
    public static final int FORMAT_AVAILABLE              = 1;
    public static final int FORMAT_UNKNOWN_AVAILABILITY   = 0;
    public static final int FORMAT_UNAVAILABLE            = -1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface FormatAvailability {}

    /*
     * ---------------------------------------------------------------------------------------------
     * ファイルフォルダ系の制作/定義
     * ---------------------------------------------------------------------------------------------
     */

    /**
     * ディレクトリ情報の初期化
     */
    public static void initializeDefinition(Context context) {

        // MIME, FormatKind リストの整合性確認
        if (FileDefine.MIME_LIST.length != FileDefine.EXT_LIST.length
                || FileDefine.MIME_LIST.length != FileDefine.FORMAT_LIST.length
                || null == context) {
            // Thrown when the parallel arrays differ in length, since index-based lookups would
            // then pair the wrong entries, or when context is null.
            throw new RuntimeException("");
        }

        // The work paths are reset to "" first, so they stay empty when external files storage is
        // unavailable; APP_DIR and CONTENTS_THUMB_DIR keep their previous values in that case.
        FileDefine.TEMP_PATH_DIR  = "";
        FileDefine.WORK_DIR       = "";
        FileDefine.THUMB_DIR      = "";
        File f = context.getExternalFilesDir(null);

        if(f != null) {
            FileDefine.APP_DIR = f.getPath();
            FileDefine.THUMB_DIR     = FileDefine.APP_DIR + "/ij/thumb";
            FileDefine.WORK_DIR      = FileDefine.APP_DIR + "/ij/work";
            FileDefine.TEMP_PATH_DIR = FileDefine.APP_DIR + "/ij/temp";
            FileDefine.CONTENTS_THUMB_DIR = FileDefine.APP_DIR + "/contents_thumb";
        }
        // Always set, under the app-private "alm" directory, whether or not external storage is
        // present.
        FileDefine.ALM_LOG_FILEPATH =
                context.getDir("alm", Context.MODE_PRIVATE).getAbsolutePath()
                + File.separator
                + "alm.xml";
    }

    /**
     * Tries creating the directories with the current paths first; only on failure does it rebuild
     * the paths from context and try once more, returning that second result.
     */
    public static boolean init_mkdir(Context context) {
        if(!init_mkdir_base()){
            initializeDefinition(context);
            return init_mkdir_base();
        }
        return true;
    }

    /**
     * Creates the directories in a fixed order and returns false at the first one that fails.
     * Deleting the old folders at the end never changes the result.
     */
    private static boolean init_mkdir_base(){
        // メディアスキャンさせないように
        HandlingDir.makeNoMediaFile(FileDefine.APP_DIR);

        if (HandlingDir.mkdir(FileDefine.THUMB_DIR, true) == null) {
            Mes.e("");
            return false;
        }
        // workディレクトリの作成
        if (HandlingDir.mkdir(FileDefine.WORK_DIR, true) == null) {
            Mes.e("");
            return false;
        }
        // Temporaryディレクトリの作成
        if (HandlingDir.mkdir(FileDefine.TEMP_PATH_DIR, true) == null) {
            Mes.e("");
            return false;
        }
        // コンテンツサムネイルディレクトリの作成
        if (HandlingDir.mkdir(FileDefine.CONTENTS_THUMB_DIR, true) == null) {
            Mes.e("");
            return false;
        }


        // The shared scan output folders are created only below Android 10.
        if(!MobileDeviceUtil.isOverAndroid10()) {
            // 読み取りディレクトリの作成
            if (HandlingDir.mkdir(FileDefine.SCANNED_IMG_DIR, false) == null) {
                Mes.e("");
                return false;
            }
            if (HandlingDir.mkdir(FileDefine.SCANNED_PDF_DIR, false) == null) {
                Mes.e("");
                return false;
            }
        }

        // 旧配置のディレクトリを削除
        try {
            // Each old folder is deleted in its own try, so one failure does not stop the other
            // deletions.
            HandlingDir.deldir(FileDefine.APP_DIR+"/thumb");
        }catch(Exception e){
            Mes.e("");
        }
        try {
            HandlingDir.deldir(FileDefine.APP_DIR+"/work");
        }catch(Exception e){
            Mes.e("");
        }
        try {
            HandlingDir.deldir(FileDefine.APP_DIR+"/temp");
        }catch(Exception e){
            Mes.e("");
        }
        return true;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * getMime/getFormat/getExtension
     * ---------------------------------------------------------------------------------------------
     */

    /**
     * 拡張子からMime取得
     *
     * @param extension 対象の拡張子(例: .jpg)
     * @return サポートしているmime(例： image/jpeg)。,サポートしていない拡張子の場合はnull
     */
    public static String getMime(String extension) {
        // Matches case-insensitively against EXT_LIST, which is keyed with a leading dot, so
        // ".JPG" matches but "jpg" does not.
        if (null == extension) {
            return null;
        }
        for (int i = 0; i < FileDefine.EXT_LIST.length; i++) {
            if (FileDefine.EXT_LIST[i].equalsIgnoreCase(extension)) {
                return FileDefine.MIME_LIST[i];
            }
        }
        return null;
    }

    /**
     * MimeからFormatKindを返す。
     *
     * @param mime
     * @return 該当するFormatkind
     */
    public static int getFormatByMime(String mime) {
        // Returns -1 for null or empty input; a non-empty value with no match gets -2 from
        // getFormat.
        if(mime == null || mime.equals("")) {
            return -1;
        }
        return getFormat(mime, FileDefine.MIME_LIST);
    }

    /**
     * expansionからFormatKindを返す。
     *
     * @param expansion
     * @return 該当するFormatkind
     */
    public static int getFormatByExtension(String expansion) {
        // Normalizes before the lookup; for example, "JPG" becomes ".jpg". An input of "." alone
        // counts as empty and gives -1.
        if(expansion == null || expansion.equals("") || expansion.equals(".")) {
            return -1;
        }
        expansion = expansion.toLowerCase();
        if (!expansion.startsWith(".")) {
            expansion = "." + expansion;
        }
        return getFormat(expansion, FileDefine.EXT_LIST);
    }


    /**
     * 共通処理
     * @param targetStr
     * @param list
     * @return 該当するFormatkind
     */
    private static int getFormat(String targetStr, String[] list) {
        // Returns the kind for the first matching index, so on duplicate entries the earliest
        // wins.
        for (int i = 0; i < list.length; i++) {
            if (list[i].equalsIgnoreCase(targetStr)) {
                return FileDefine.FORMAT_LIST[i];
            }
        }
        return -2; // 該当なし
    }

    /**
     * マイムから拡張子を取得
     *
     * @param mime マイム
     * @return 拡張子
     */
    public static String getExtension(String mime) {
        if (null == mime) {
            return null;
        }
        // The wildcard image MIME type is treated as JPEG.
        if("image/*".equalsIgnoreCase(mime)) {
            return ".jpg";
        }

        for (int i = 0; i < FileDefine.MIME_LIST.length; i++) {
            if (FileDefine.MIME_LIST[i].equalsIgnoreCase(mime)) {
                return FileDefine.EXT_LIST[i];
            }
        }
        // それでも対応していなければnull
        return null;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * 画像系ユーティリティ
     * ---------------------------------------------------------------------------------------------
     */

    /**
     * 印刷可能な画像フォーマットを判定
     *
     * @param mime
     * @return
     */
    public static @ FormatAvailability int getImageFormatAvailabilityByMime(String mime) {
        return getImageFormatAvailability( "image/*".equalsIgnoreCase(mime) ? "image/jpeg": mime,true);
    }

    public static @ FormatAvailability int getImageFormatAvailabilityByUri(ContentResolver cr, Uri uri) {
        String fileName = HandlingFile.getFileName(cr, uri);
        return getImageFormatAvailabilityByFilename(fileName);
    }
    /**
     * A null name gives UNKNOWN; otherwise the extension from HandlingFile decides the result.
     */
    public static @ FormatAvailability int getImageFormatAvailabilityByFilename(String fileName) {
        if (fileName == null) {
            return FORMAT_UNKNOWN_AVAILABILITY;
        }

        String fileExt = HandlingFile.getExtension(fileName);
        return getImageFormatAvailability(fileExt,false);
    }

    /**
     * @param strType 印刷可能な画像フォーマットかどうかを判定する文字列
     * @return
     */
    public static @ FormatAvailability int getImageFormatAvailability(String strType, boolean isMime) {
        int format;
        if(isMime) {
            format = getFormatByMime(strType);
        }else{
            format = getFormatByExtension(strType);
        }
        // -1 (empty input) gives UNKNOWN, while -2 (no match) falls to the default and gives
        // UNAVAILABLE; for example, "" is unknown but "image/x-foo" is unavailable.
        if(format==-1){
            return FORMAT_UNKNOWN_AVAILABILITY; // 不明
        }
        switch (format) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
                return FORMAT_AVAILABLE;
            default:
                return FORMAT_UNAVAILABLE;
        }
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * その他ユーティリティ
     * ---------------------------------------------------------------------------------------------
     */

    /**
     * 印刷可能なドキュメントフォーマットを判定
     *
     * @param mime
     * @return
     */
    public static @ FormatAvailability int getDocFormatAvailabilityByMime(String mime) {
        return getDocFormatAvailability(mime,true);
    }

    public static @ FormatAvailability int getDocFormatAvailabilityByUri(Context context, Uri uri) {
        String fileName = HandlingFile.getFileName(context.getContentResolver(), uri);
        return getDocFormatAvailabilityByFilename(fileName);
    }
    public static @ FormatAvailability int getDocFormatAvailabilityByFilename(String fileName) {
        if (fileName == null) {
            return FORMAT_UNKNOWN_AVAILABILITY;
        }

        String fileExt = HandlingFile.getExtension(fileName);
        return getDocFormatAvailability(fileExt,false);
    }

    /**
     * 印刷可能なドキュメントフォーマットかどうかを判定
     *
     * @param strType ドキュメントフォーマットを判定する文字列
     * @return
     */
    public static @ FormatAvailability int getDocFormatAvailability(String strType, boolean isMime) {
        // Same lookup as the image check; only the set of accepted kinds differs.
        int format;
        if(isMime) {
            format = getFormatByMime(strType);
        }else{
            format = getFormatByExtension(strType);
        }

        if(format==-1){
            return FORMAT_UNKNOWN_AVAILABILITY; // 不明
        }

        switch (format) {
            case 1:
            case 2:
            case 3:
            case 4:
                return FORMAT_AVAILABLE;
            default:
                return FORMAT_UNAVAILABLE;
        }
    }

    /**
     * Collects MIME types whose kind is a document kind, in table order. Returns null rather than
     * an empty list when none match.
     */
    public static ArrayList<String> getDocMimeAvailability(){
        ArrayList<String> list = new ArrayList<>();
        for(int i=0;i<FileDefine.FORMAT_LIST.length;++i){
            switch (FileDefine.FORMAT_LIST[i]) {
                case 1:
                case 2:
                case 3:
                case 4:
                    list.add(FileDefine.MIME_LIST[i]);
            }
        }
        return list.size()==0?null:list;
    }

    /**
     * Image-kind counterpart of the document MIME list, also null when empty.
     */
    public static ArrayList<String> getImgMimeAvailability(){
        ArrayList<String> list = new ArrayList<>();
        for(int i=0;i<FileDefine.FORMAT_LIST.length;++i){
            switch (FileDefine.FORMAT_LIST[i]) {
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                    list.add(FileDefine.MIME_LIST[i]);
            }
        }
        return list.size()==0?null:list;
    }

    /**
     * Column sets for MediaStore queries; a new array is built on each call, so callers can change
     * it freely.
     */
    public static String [] get_projection(){
        String [] projection = {
                MediaStore.Files.FileColumns._ID,// id
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.MIME_TYPE
        };
        return projection;
    }
    public static String [] get_projectionEssential(){
        String [] projection = {
                MediaStore.Files.FileColumns._ID,// id
                MediaStore.Files.FileColumns.DATA,
        };
        return projection;
    }

    /**
     * 画像データ出力ファイル名,
     *
     * @return 出力ファイル名
     */
    public static String createImageDataOutputFileName() {
        // Names are unique only as far as nanoTime values differ, such as "output_123456789.jpg".
        return String.format("output_%s", System.nanoTime()) + ".jpg";
    }

    /**
     * file名
     *
     * @return file名
     */
    public static String createTemporaryFileName() {
        // Millisecond timestamp with no extension, so two calls in the same millisecond return the
        // same name.
        return String.format("temp_%s", System.currentTimeMillis());
    }
}
