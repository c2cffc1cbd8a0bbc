/*
 * Builds an in-memory list of image or document files, filtered by a modification-time window,
 * which callers then read by index. Callers set a ContentResolver, a list type and, below Android
 * 10, root paths through the chained setters, then call make(). On Android 10 and later only
 * images are listed, read from the MediaStore image table; on older versions the root and old root
 * directories are walked recursively on disk. Both paths sort the result, and the disk path also
 * drops duplicate entries. The list is shared state guarded by the object lock, while cancel()
 * sets a volatile flag that a running make() polls.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap.ThumbnailType;

/**
 * 指定パス配下のファイルリストを作成します
 *
 */
public class FileList {

    /**
     * Result of the last make(); cleared at the start of each build, so a failed or cancelled
     * build can leave a partial list.
     */
    private ArrayList<InfoFile> infoFile = new ArrayList<>();

    /**
     * Lower bound of the modification-time window in milliseconds, inclusive; files older than
     * this are skipped.
     */
    private long mMinTime =0L;

    /**
     * Upper bound in milliseconds, inclusive; the default Long.MAX_VALUE keeps every file that
     * passes the lower bound.
     */
    private long mMaxTime =Long.MAX_VALUE;

    private String mRootPath = null;
    private String mRootPathOld = null;
    /**
     * Stays FILE_TYEP_UNKNOWN until setListType is called; make() on Android 10+ rejects anything
     * but FILE_TYEP_IMG, and the disk walk throws on any type but IMG or DOC.
     */
    private int mListType = FILE_TYEP_UNKNOWN;

    private ContentResolver mCr = null;

    /**
     * Not read or written by any code in this class.
     */
    private Set<String> mHistoryPath = null;

    public static final int FILE_TYEP_IMG = 0;
    public static final int FILE_TYEP_DOC = 1;
    public static final int FILE_TYEP_UNKNOWN = -1;


    /**
     * Result codes returned by make(); they are non-final statics, so other code could reassign
     * them.
     */
    public static int OK = 0;
    public static int ERROR_PARAM = -1;
    public static int ERROR_MAKE_DIR = -2;
    public static int CANCEL = -3;


    /**
     * Set by cancel() from another thread without taking the lock; a build checks it between items
     * and clears it again before returning CANCEL.
     */
    private volatile boolean flg_cancel;

    /**
     * ファイルリストを作成します
     *
     * @return 処理結果
     */
    public synchronized int make() throws Exception {

        // The resolver is needed in both branches: for the MediaStore query, and for the thumbnail
        // scale type in the disk walk.
        if (mCr == null) {
            return ERROR_PARAM;
        }

        int ret;

        if (MobileDeviceUtil.isOverAndroid10()) {
            if (mListType != FILE_TYEP_IMG) {
                return ERROR_PARAM;
            }

            ret = makeForImage(mCr);

        }else{
            // Disk mode needs a non-empty root; the old root is optional and checked later.
            if(mRootPath==null){
                return ERROR_PARAM;
            }else if(mRootPath.equals("")){
                return ERROR_PARAM;
            }
            ret = make(mRootPath,mRootPathOld,mListType);

        }

        return ret;
    }

    /**
     * Queries every row of the external MediaStore image table, keeps rows inside the time window
     * whose MIME type is a supported image, and sorts them oldest first. Entries get a content URI
     * and no full path. Returns OK even when nothing matches, CANCEL if cancelled mid-scan, and
     * ERROR_PARAM on any exception during the query.
     */
    private int makeForImage(ContentResolver cr) throws Exception{

        infoFile.clear();

        Cursor cursor = null;
        try {

            long modified;
            cursor = cr.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

            // 該当なしの場合はそのまま正常終了
            if (cursor == null || cursor.getCount() <= 0) {
                return OK;
            }

            cursor.moveToFirst();
            do {
                modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                // MediaStore stores DATE_MODIFIED in seconds, while the window and
                // File.lastModified use milliseconds; for example, 1000 becomes 1,000,000.
                modified = modified * 1000;

                try {
                    // In a do-while, continue jumps to the loop condition, so skipped rows still
                    // advance the cursor and still check the cancel flag.
                    if (modified < mMinTime) continue;
                    if (mMaxTime < modified) continue;
                } catch (Exception e) {
                }

                int imageId         = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                String filename     = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                // Falls back to the last path segment of the DATA column, and then to "", so
                // mFileName is never null when the comparator calls compareTo on it.
                if(filename==null || "".equals(filename)){
                    filename = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    filename = getFileName(filename);
                    if(filename==null || "".equals(filename))
                    filename = "";
                }
                String mime         = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));

                // Only MIME types that map to an image format kind in FileUtil are kept; an empty
                // or unknown MIME type yields a different code and the row is dropped.
                if(FileUtil.getImageFormatAvailability(mime, true)==FileUtil.FORMAT_AVAILABLE) {
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            imageId);

                    // Thumbnail type is fixed at 0 here; the disk path asks ThumbnailType instead.
                    InfoFile file = getInfo(
                            contentUri,
                            filename,
                            0,
                            modified,
                            mime
                    );
                    infoFile.add(file);
                }
            } while (cursor.moveToNext() && !flg_cancel);

        }catch(Exception e){
            return ERROR_PARAM;
        }finally{
            if (cursor!=null){
                cursor.close();
            }
        }
        // Cancellation returns before sorting and leaves whatever rows were already added in
        // infoFile.
        if(flg_cancel){
            flg_cancel=false;
            return CANCEL;
        }

        //ファイルリストのソート
        Collections.sort(infoFile, new Comparator<InfoFile>() {

            @Override
            public int compare(InfoFile lhs, InfoFile rhs) {

                if(lhs.mLastModified > rhs.mLastModified){
                    return 1;

                } else if(lhs.mLastModified == rhs.mLastModified){
                    return lhs.mFileName.compareTo(rhs.mFileName);

                }else{
                    return -1;
                }

            }
        });
        return OK;
    }

    /**
     * ルートパス（および旧ルートパス）配下のファイルリストを作成
     */
    private int make(String rootPath,String rootPathOld,int listType) throws Exception{

        infoFile.clear();
        make_OtherOrgPathList(infoFile, rootPath,listType);

        if (!((rootPathOld==null) || rootPathOld.equals(""))) {
            // The old root is collected separately and appended, so both trees feed into the one
            // sort below.
            ArrayList<InfoFile> infoFileOld = new ArrayList<>();
            infoFileOld.clear();
            make_OtherOrgPathList(infoFileOld, rootPathOld, listType);
            infoFile.addAll(infoFileOld);
        }

        if(flg_cancel){
            flg_cancel=false;
            return CANCEL;
        }

        //ファイルリストのソート
        Collections.sort(infoFile, new Comparator<InfoFile>() {

            @Override
            public int compare(InfoFile lhs, InfoFile rhs) {

                // Documents sort by name only; images sort by time, then by name.
                if(listType==FILE_TYEP_DOC) {
                    return lhs.mFileName.compareTo(rhs.mFileName);
                } else  if(lhs.mLastModified > rhs.mLastModified){
                    return 1;

                } else if(lhs.mLastModified == rhs.mLastModified){
                    return lhs.mFileName.compareTo(rhs.mFileName);

                }else{
                    return -1;
                }

            }
        });

        // 外部ストレージ配下のファイルがある場合は legacy パス配下の重複分を除去し、
        // 同一パスの連続した重複も除去

        String root_path = Environment.getExternalStorageDirectory().toString();
        String dupulcatePath = null;
        try {
            // Builds the sibling "legacy" path by cutting the storage root at its last "/"; for
            // example, "/storage/emulated/0" gives "/storage/emulated/legacy". If the root is that
            // legacy path itself, the filter is disabled.
            String legcy = root_path.substring(0,root_path.lastIndexOf("/"))+"/legacy";
            dupulcatePath = root_path.equals(legcy)?null:legcy;
        }catch (Exception e){
            Mes.e(e.toString());
            dupulcatePath = null;
        }
        boolean flg_in_root = false;
        // The legacy filter applies only when at least one entry is under the current root, so a
        // list found only under the legacy path is kept.
        for(int i=0;i<infoFile.size();++i){
            String full_path = infoFile.get(i).mFullPath;
            if(full_path.startsWith(root_path)){
                flg_in_root = true;
                break;
            }
        }
        String last_path = null;
        // i advances only when an entry is kept, because remove(i) shifts the next element into
        // position i.
        for(int i=0;i<infoFile.size();) {
            String full_path = infoFile.get(i).mFullPath;
            if(flg_in_root && dupulcatePath!=null) {
                if (full_path.startsWith(dupulcatePath)) {
                    infoFile.remove(i);
                    continue;
                }
            }

            // Compares only with the last kept path, so it removes adjacent repeats; this is how a
            // file reached through both roots collapses to one entry.
            if(full_path.equals(last_path)){
                infoFile.remove(i);
            }else{
                ++i;
                last_path=full_path;
            }
        }

        return OK;
    }

    /**
     * 指定下ファイルリスト取得
     *
     * @param infoFile_ テンポラリ
     * @param path ルートパス
     * @param listType ファイルタイプ
     */
    private void make_OtherOrgPathList(ArrayList<InfoFile> infoFile_,String path,int listType) {

        try{
            for(String str:FileDefine.EXCLUSION_FOLDER_LIST){
                if(str.equals(path)){
                    return;
                }
            }

            // 記憶装置上のファイルへのアクセスを提供
            File[] files = new File(path).listFiles();

            if (files == null) {
                return;
            }

            // .nomediaの存在しているフォルダは除外
            if (new File(path + "/.nomedia").exists()) {
                return;
            }

            for (File file : files) {

                if(flg_cancel){
                    return;
                }

                // Skips any path that contains "/." after its first character, so hidden files and
                // everything inside hidden folders are left out.
                if (file.exists() && file.canRead() && file.getPath().indexOf("/.") <= 0) {
                    // ディレクトリなら再度判定
                    if (file.isDirectory()) {
                        make_OtherOrgPathList(infoFile_,file.getPath(),listType);
                    } else if (file.isFile()) {
                        // ファイル判定
                        long lastModified = file.lastModified();
                        if(lastModified < mMinTime) continue;
                        if(mMaxTime < lastModified) continue;

                        // The canonical path resolves links, so one file reached by two routes
                        // gets the same mFullPath and can be collapsed by the duplicate pass.
                        String fullPath = file.getCanonicalPath();
                        Uri uri = Uri.fromFile(new File(fullPath));

                        switch (listType) {
                            case FILE_TYEP_IMG:
                                // ファイル種別判定
                                if(FileUtil.getImageFormatAvailabilityByFilename(fullPath)==FileUtil.FORMAT_AVAILABLE) {
                                    InfoFile fileImg = getInfo(
                                            fullPath,
                                            uri,
                                            getFileName(fullPath),
                                            ThumbnailType.getThumbnailScaleType(mCr, uri),
                                            file.lastModified(),
                                            FileUtil.getMime(getExtension(fullPath))
                                    );
                                    infoFile_.add(fileImg);
                                }
                                break;
                            case FILE_TYEP_DOC:
                                if(FileUtil.getDocFormatAvailabilityByFilename(fullPath)==FileUtil.FORMAT_AVAILABLE) {
                                    InfoFile fileDoc = getInfo(
                                            fullPath,
                                            uri,
                                            getFileName(fullPath),
                                            ThumbnailType.getThumbnailScaleType(mCr, uri),
                                            file.lastModified(),
                                            FileUtil.getMime(getExtension(fullPath))
                                    );
                                    infoFile_.add(fileDoc);
                                }
                                break;
                            default:
                                throw new IllegalArgumentException("");
                        }
                    }
                }
            }
        }catch(Exception e){
            Mes.e(e.toString());
        }
    }


    /**
     * Returns the text after the last "/", the whole string when there is no "/", and null for
     * null or empty input.
     */
    private static String getFileName(String fullPath){

        if(fullPath==null || "".equals(fullPath)){
            return null;
        }

        try {
            //パスの区切り文字を検出
            int slash = fullPath.lastIndexOf("/");
            if (slash < 0) {
                //全文字
                return fullPath;
            } else {
                //ファイル名の切出し
                return fullPath.substring(slash + 1);
            }
        }catch(Exception e){
            Mes.e(e.toString());
            return null;
        }
    }

    /**
     * Returns "." plus the text after the last dot, such as ".png" for "a.b.png"; a name without a
     * dot is returned unchanged, and null input yields null through the catch.
     */
    private static String getExtension(String fileName){
        try {
            //拡張子の区切り文字を検出
            int dot = fileName.lastIndexOf(".");
            if (dot < 0) {
                //全文字
                return fileName;
            } else {
                //拡張子の切出し
                return "." + fileName.substring(dot + 1);
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Builds an entry with selection cleared and no full path; MediaStore entries keep mFullPath
     * null.
     */
    private InfoFile getInfo(Uri mUri,
                             String mFileName,
                             int mThumbType,
                             long mLastModified,
                             String mMime
                             ){

        InfoFile file = new InfoFile();

        file.mFileName     = mFileName;
        file.mThumbType    = mThumbType;
        file.mIsSelect     = false;
        file.mUri          = mUri;
        file.mLastModified = mLastModified;
        file.mMime         = mMime;
        file.mFullPath     = null;


        return file;
    }

    /**
     * Disk-walk variant that also records the canonical path used by the duplicate pass.
     */
    private InfoFile getInfo(String mFullPath,
                             Uri mUri,
                             String mFileName,
                             int mThumbType,
                             long mLastModified,
                             String mMime
    ){

        InfoFile file = getInfo(mUri,
                mFileName,
                mThumbType,
                mLastModified,
                mMime
                );
        file.mFullPath = mFullPath;

        return file;
    }


    /**
     * Returns a new list of URIs in the current sorted order; changing it does not change
     * infoFile.
     */
    public synchronized ArrayList<Uri> getUriList(){
        try {
            ArrayList<Uri> uriList = new ArrayList<>();
            for(InfoFile file:infoFile){
                uriList.add(file.mUri);
            }
            return uriList;
        }catch(Exception e){
            return null;
        }
    }

    public synchronized int getTotal() {
        try {
            return infoFile.size();
        } catch(Exception e){
            return 0;
        }
    }

    /**
     * Each index accessor returns a fallback value (null, Uri.EMPTY, false or 0) instead of
     * throwing when the index is out of range.
     */
    public synchronized String getFileName(int mPosition) {
        try {
            return infoFile.get(mPosition).mFileName;
        }catch(Exception e){
            return null;
        }
    }

    public synchronized Uri getUri(int mPosition) {
        try {
            return infoFile.get(mPosition).mUri;
        }catch(Exception e){
            return Uri.EMPTY;
        }
    }

    public synchronized boolean getIsSelect(int mPosition) {
        try {
            return infoFile.get(mPosition).mIsSelect;
        }catch(Exception e){
            return false;
        }
    }

    public synchronized void setIsSelect(int mPosition, boolean mIsSelect) {
        try {
            infoFile.get(mPosition).mIsSelect = mIsSelect;
        }catch(Exception e){
            Mes.e("");
        }
    }

    public synchronized long getLastModified(int mPosition) {
        try {
            return infoFile.get(mPosition).mLastModified;
        }catch(Exception e){
            return 0L;
        }
    }

    public synchronized String getMime(int mPosition){
        try {
            return infoFile.get(mPosition).mMime;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Not synchronized, so it can be called while make() holds the lock; the volatile write is
     * what the running build sees.
     */
    public void cancel() {
        flg_cancel=true;
    }

    public FileList setMinTime(long mMinTime) {
        this.mMinTime = mMinTime;
        return this;
    }

    public FileList setMaxTime(long mMaxTime) {
        this.mMaxTime = mMaxTime;
        return this;
    }

    /**
     * Rejected on Android 10+, where make() reads MediaStore and ignores paths.
     */
    public FileList setRootPath(String mRootPath)  throws IllegalArgumentException {
        if(MobileDeviceUtil.isOverAndroid10()){
            throw new IllegalArgumentException("");
        }
        this.mRootPath = mRootPath;
        return this;
    }

    public FileList setOldRootPath(String mRootPathOld) throws IllegalArgumentException {
        if(MobileDeviceUtil.isOverAndroid10()){
            throw new IllegalArgumentException("");
        }
        this.mRootPathOld = mRootPathOld;
        return this;
    }

    public FileList setContentResolver(ContentResolver mCr) throws IllegalArgumentException{
        this.mCr = mCr;
        return this;
    }

    public FileList setListType(int mListType) {
        this.mListType = mListType;
        return this;
    }

    /**
     * One list entry; mFullPath is set only for files found by the disk walk.
     */
    private static class InfoFile{
        public Uri     mUri;
        public String  mFileName;
        public int     mThumbType;
        public boolean mIsSelect;
        public long    mLastModified;
        public String  mMime;
        String  mFullPath;
    }
}
