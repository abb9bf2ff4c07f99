/*
 * Deletes files and directory trees, writes a byte array to a file path, and copies an asset out
 * to a file. Each helper is static and reports failure through its return value or a printed stack
 * trace instead of throwing. DeleteFolder hands off to deleteFile or deleteDirectory, and
 * deleteDirectory calls both again for each entry it finds.
 */
package org.quatetix.library.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * 删除某个文件
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        // Returns false without deleting anything when the path is missing or names a directory.
        return file.isFile() && file.exists() ? file.delete() : false;
    }

    /**
     * 删除某个目录
     */
    public static boolean deleteDirectory(String filePath) {
        boolean flag = false;
        filePath = !filePath.endsWith(File.separator) ? filePath + File.separator : filePath;
        File dirFile = new File(filePath);
        // A missing path, or one that names a plain file, returns false.
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return flag;
        }
        flag = true;
        File[] files = dirFile.listFiles();
        // listFiles gives null when the directory cannot be read, and that counts as failure.
        if (files == null) return false;
        // Children go first because a directory must be empty before it can be deleted. The loop
        // stops at the first entry that fails, so entries already handled stay deleted and the
        // rest remain.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }

        // An empty directory leaves flag true and is deleted directly.
        return flag ? dirFile.delete() : flag;
    }

    /**
     * 删除某个文件或者某个目录
     */
    public static boolean DeleteFolder(String filePath) {
        File file = new File(filePath);
        // A missing path gives false; otherwise the kind of entry that exists picks the helper.
        return !file.exists() ? false : (file.isFile() ? deleteFile(filePath) : deleteDirectory(filePath));
    }

    public static String bytes2File(byte[] datas, String toFilePath) {
        if (datas == null || TextUtils.isEmpty(toFilePath)) {
            return null;
        }

        DataOutputStream dos = null;
        File toFile = null;
        try {
            toFile = new File(toFilePath);
            // A missing file first gets its parent directories and an empty file. An existing file
            // is opened below, and FileOutputStream truncates it, so its old contents are
            // replaced.
            if (!toFile.isFile()) {
                // A path with no parent part makes getParentFile return null; the resulting
                // exception lands in the catch and the method returns null.
                if (!toFile.getParentFile().isDirectory()) {
                    toFile.getParentFile().mkdirs();
                }

                toFile.createNewFile();
            }

            OutputStream out = new FileOutputStream(toFile);
            dos = new DataOutputStream(out);
            dos.write(datas);
            dos.flush();
        } catch (Exception e) {
            // Clearing toFile here is what makes the method report failure.
            toFile = null;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // null for null data, an empty path or a failed write.
        return toFile != null ? toFile.getAbsolutePath() : null;
    }

    /**
     * 拷贝Assets文件
     * 
     * @param context
     * @param fromDbPath Assets下的路径
     * @param toDbPath 目标路径
     */
    public static void copyAssetsDbFile(Context context, String fromDbPath, String toDbPath) {
        InputStream inStream = null;
        FileOutputStream fileout = null;
        try {
            // Errors such as a missing asset or an unwritable target are printed, not thrown, so
            // the caller cannot tell success from failure.
            inStream = context.getAssets().open(fromDbPath);
            byte[] buffer = new byte[1024];
            int length;
            fileout = new FileOutputStream(toDbPath);
            // read returns -1 at the end of the stream. The target is overwritten, not appended
            // to.
            while ((length = inStream.read(buffer)) > 0) {
                fileout.write(buffer, 0, length);
            }
            fileout.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failed close of the output still lets the
            // input close.
            if (fileout != null) {
                try {
                    fileout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
