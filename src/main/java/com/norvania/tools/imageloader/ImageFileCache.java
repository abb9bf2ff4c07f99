/*
 * Keeps downloaded images as files in a single directory named from the last segment of each image
 * URL, through one lazily created shared instance. The directory is resolved on first use: a
 * folder under external storage when it is mounted, else the context cache directory. Reads decode
 * the bytes to a Bitmap and refresh the file's modification time. Writes are refused when free
 * space is below a fixed floor or the file already exists. clearCache deletes the least recently
 * modified files first, so files read recently tend to survive longer.
 */
package com.norvania.tools.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileCache {
    private static ImageFileCache sImageFileCache;
    private static final String SLASH = File.separator;
    protected static String CACHE_PATH = "tmp/cache";
    /**
     * 1000*60*60*24*7 = 604,800,000 ms, seven days; the product still fits in int before widening
     * to long.
     */
    protected static long CACHE_EXPIRE_TIME = 1000 * 60 * 60 * 24 * 7;
    /**
     * 1024*1024*10 = 10,485,760 bytes; a write is refused when the cache volume has less free
     * space than this.
     */
    protected static long  CACHE_MAX_LIMIT_SPACE = 1024 * 1024 * 10;
    /**
     * Share of directory entries clearCache removes, plus one extra file.
     */
    protected static double CLEAR_CACHE_PERCENT = 0.3;

    /**
     * Empty means not yet resolved; getCacheRealPath fills it on demand.
     */
    private String mDownloadPath = "";
    /**
     * False by default, so dots in names become underscores.
     */
    private boolean mFileSuffixEnable;

    public static synchronized ImageFileCache getInstance() {
        if (sImageFileCache == null) {
            sImageFileCache = new ImageFileCache();
        }
        return sImageFileCache;
    }

    private ImageFileCache() {
    }

    public Bitmap getBitmap(String url) {
        return getBitmap(url, -1, -1);
    }

    /**
     * A width or height other than -1 asks BitmapUtil to crop. A successful decode touches the
     * file's time so clearCache keeps it. An undecodable file is deleted so it is not retried.
     * OutOfMemoryError is caught and null is returned.
     */
    public Bitmap getBitmap(String url, int width, int height) {
        String fileName = convertFileName(url);
        Bitmap bitmap = null;
        if (fileName != null) {
            String filePath = getCacheRealPath() + SLASH + fileName;
            byte[] buffer = loadBytesFromLocal(filePath);
            try {
                if (buffer != null) {
                    boolean IS_CROP = false;
                    if (width != -1 || height != -1) {
                        IS_CROP = true;
                    }
                    bitmap = BitmapUtil.decodeByte(buffer, IS_CROP, width, height);
                    if(bitmap != null){
                        updateFileLastModifiedTime(filePath);
                    }else{
                        // undecodable cache file, drop it
                        new File(filePath).delete();
                    }
                }
            } catch (OutOfMemoryError ome) {
                Log.e("ImageFileCache OutOfMemoryError:", "decode error:");
                ome.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns null when the file is missing or any read error occurs, since exceptions are
     * swallowed. Otherwise it copies the file in 1000-byte chunks into memory and returns all its
     * bytes.
     */
    private byte[] loadBytesFromLocal(String localPath) {
        byte[] buffer = null;
        File cacheFile = new File(localPath);
        if (cacheFile.exists()) {

            ByteArrayOutputStream bs = null;
            FileInputStream in = null;
            try {
                buffer = null;
                in = new FileInputStream(cacheFile);
                bs = new ByteArrayOutputStream(1000);
                byte[] temp = new byte[1000];
                int size = 0;
                while ((size = in.read(temp)) != -1) {
                    bs.write(temp, 0, size);
                }

                buffer = bs.toByteArray();

            } catch (Exception e) {

            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (bs != null) {
                        bs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    /**
     * createBitMapFile returns null when the file already exists, so an existing cache entry is
     * never overwritten. Write errors, including a null array, are caught and printed, and the
     * partial file is deleted.
     */
    public void saveBytesToFile(byte[] bitmapByte, String url) {
        File file = createBitMapFile(url);
        if (file != null) {
            BufferedOutputStream fOut = null;
            try {
                fOut = new BufferedOutputStream(new FileOutputStream(file));
                fOut.write(bitmapByte, 0, bitmapByte.length);
                fOut.flush();
                com.norvania.tools.log.Log.LOG_V(this, "saveBitmap file:" + convertFileName(url));
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * A null bitmap or a URL with an empty name is a no-op. The format is PNG when the lowercased
     * URL ends in "png", e.g. "x/a.PNG", and JPEG otherwise, always at quality 100.
     */
    public void saveBitmap(String url, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = createBitMapFile(url);
        if (file != null) {
            OutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                Bitmap.CompressFormat type = Bitmap.CompressFormat.JPEG;
                if (url.toLowerCase().endsWith("png")) {
                    type = Bitmap.CompressFormat.PNG;
                }
                bitmap.compress(type, 100, fOut);
                fOut.flush();
                com.norvania.tools.log.Log.LOG_V(this, "addBitmap file:" + convertFileName(url));
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Writes to the caller's directory and name rather than the cache path. The url still chooses
     * PNG or JPEG and the logged name.
     */
    public void saveBitmap(String url, Bitmap bitmap, String fileDir, String fileName) {
        if (bitmap == null) {
            return;
        }
        File file = createBitMapFile(fileDir, fileName);
        if (file != null) {
            OutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                Bitmap.CompressFormat type = Bitmap.CompressFormat.JPEG;
                if (url.toLowerCase().endsWith("png")) {
                    type = Bitmap.CompressFormat.PNG;
                }
                bitmap.compress(type, 100, fOut);
                fOut.flush();
                com.norvania.tools.log.Log.LOG_V(this, "addBitmap file:" + convertFileName(url));
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Returns null when the URL yields an empty name, so nothing is created.
     */
    private File createBitMapFile(String url) {
        File file = null;
        String fileName = convertFileName(url);
        if (TextUtils.isEmpty(fileName)) {
            return file;
        }
        String fileDir = getCacheRealPath();
        file = createBitMapFile(fileDir, fileName);
        return file;
    }

    /**
     * Free space is measured on the cache directory, not on fileDir.
     */
    private File createBitMapFile(String fileDir, String fileName) {
        File file = null;
        // If the cache path is still empty, getFreeStorage returns 0, so this is true and every
        // write is refused.
        if (CACHE_MAX_LIMIT_SPACE > getFreeStorage()) {
            return file;
        }
        file = createFile(fileDir, fileName);
        return file;
    }

    /**
     * Returns null when a regular file is already there, which keeps existing entries. Missing
     * parent directories are created, and a failed createNewFile also yields null.
     */
    private File createFile(String fileDir, String fileName) {
        File file = new File(fileDir, fileName);
        if (file.isFile()) {
            return null;
        }
        if (!file.getParentFile().isDirectory()) {
            file.getParentFile().mkdirs();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Deletes one file when its age passes CACHE_EXPIRE_TIME. A missing file reports lastModified
     * 0, so its age is large and the delete just fails quietly.
     */
    public void clearExpiredCache(String fileDir, String fileName) {
        File file = new File(fileDir, fileName);
        long currentTime = System.currentTimeMillis();
        long modeTime = file.lastModified();
        long time = currentTime - modeTime;

        if (time > CACHE_EXPIRE_TIME) {
            file.delete();
        }
    }

    /**
     * Returns true when the directory listed at least one entry, and false when it is empty or
     * cannot be listed.
     */
    public boolean clearCache() {
        File dir = new File(getCacheRealPath());
        File[] files = dir.listFiles();
        long dirSize = 0;
        if (files != null) {
            if (files.length > 0) {
                for (File file : files) {
                    dirSize += file.length();
                }
                // Rounds down n*0.3+1, e.g. 10 files → 4 and 3 files → 1. For any n ≥ 1 this never
                // exceeds n, so the loop stays in bounds.
                int fileCount = (int) (files.length * CLEAR_CACHE_PERCENT + 1);
                com.norvania.tools.log.Log.LOG_V(this, "clearFileCache; fileCount="+fileCount);
                // oldest files first, those get deleted
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        // Compares the longs directly instead of subtracting, which avoids
                        // overflow when casting to int.
                        return lhs.lastModified() > rhs.lastModified() ? 1 : (lhs
                                .lastModified() == rhs.lastModified() ? 0 : -1);
                    }
                });

                for (int i = 0; i < fileCount; i++) {
                    try {
                        files[i].delete();
                    } catch (Exception e) {
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Called after a successful read so the file sorts as newest in clearCache and its age
     * restarts for clearExpiredCache.
     */
    private void updateFileLastModifiedTime(String bitmapPath) {
        File file = new File(bitmapPath);
        long newModifiedTime = System.currentTimeMillis();
        file.setLastModified(newModifiedTime);

    }

    private String convertFileName(String url) {
        String fileName = null;
        if (!TextUtils.isEmpty(url)) {
            fileName = url.substring(url.lastIndexOf("/") + 1, url.length()).trim();
            if (!mFileSuffixEnable)
                fileName = fileName.replace(".", "_");
        }
        return fileName;
    }

    /**
     * Resolves with a null context, so without external storage the path stays empty and each call
     * tries again.
     */
    private String getCacheRealPath() {
        if (TextUtils.isEmpty(mDownloadPath))
            setCachePath(null, CACHE_PATH);
        return mDownloadPath;
    }

    void setFileSuffixEnable(boolean enable) {
        mFileSuffixEnable = enable;
    }

    /**
     * A null cachePath keeps CACHE_PATH, while a non-null one replaces the static default shared
     * by getFilePath. When neither external storage nor a context is available, mDownloadPath
     * keeps its previous value.
     */
    void setCachePath(Context context, String cachePath) {
        CACHE_PATH = (cachePath == null) ? CACHE_PATH : cachePath;
        if (hasSDCard()) {
            File downloadFile;
            File file = Environment.getExternalStorageDirectory();
            downloadFile = new File(file.getAbsolutePath() + SLASH + CACHE_PATH);

            if (!downloadFile.isDirectory()) {
                downloadFile.mkdirs();
            }

            mDownloadPath = downloadFile.getAbsolutePath();
        } else if (context != null) {
            mDownloadPath = context.getCacheDir().getAbsolutePath();
        }else{
            com.norvania.tools.log.Log.LOG_W(this, "setCachePath no sdcard..");
        }
    }

    /**
     * Casts both factors to long before multiplying so large volumes do not overflow int. An
     * unresolved path gives 0.
     */
    private long getFreeStorage(){
        long availableSpare = 0L;
        String dirPath = getCacheRealPath();
        if(!TextUtils.isEmpty(dirPath)){
            StatFs stats = new StatFs(dirPath);
            availableSpare = ((long) stats.getAvailableBlocks()) * ((long) stats.getBlockSize());
        }

        return availableSpare;
    }

    /**
     * Only the fully mounted state counts, so read-only media is treated as absent.
     */
    private static boolean hasSDCard() {
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        return true;
    }

    /**
     * Resolves the directory the same way setCachePath does, except that an empty cachePath also
     * falls back to CACHE_PATH. It changes no instance state and returns null when external
     * storage is absent and context is null.
     */
    public static String getFilePath(Context context, String cachePath) {
        String filePath = null;
        cachePath = TextUtils.isEmpty(cachePath) ? CACHE_PATH : cachePath;
        if (hasSDCard()) {
            File downloadFile;
            File file = Environment.getExternalStorageDirectory();
            downloadFile = new File(file.getAbsolutePath(), cachePath);

            if (!downloadFile.isDirectory()) {
                downloadFile.mkdirs();
            }

            filePath = downloadFile.getAbsolutePath();
        } else if (context != null) {
            filePath = context.getCacheDir().getAbsolutePath();
        }else{
            com.norvania.tools.log.Log.LOG_W(context, "setCachePath no sdcard..");
        }
        return filePath;
    }
}
