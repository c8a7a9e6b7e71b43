/*
 * Static helpers for storage: mount and free-space checks, recursive deletion with exceptions, and
 * locating or creating the cache, download and camera-image locations. getDownloadDir and
 * createImageFile return null when external storage is not mounted, so their callers must handle a
 * missing location.
 */
package com.dorrevik.ng.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件工具类
 *
 */
public final class StorageUtil {
    private static final String externalRoot = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    /**
     * 检查外部存储是否正确安装
     *
     * @return
     */
    public static boolean isExternalStorageMounted() {

        // Only MEDIA_MOUNTED counts; a read-only mount reports false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获得sdcard分配的可用空间的大小
     * <p>
     * Return the number of available bytes in this storage range
     *
     * @return
     */
    private static long getAvailableBytes() {
        // Stays 0 when StatFs throws, so hasEnoughSpace then reports too little space instead of
        // failing.
        long availableBytes = 0;
        String storageDirectory = Environment.getExternalStorageDirectory().toString();

        try {
            StatFs stat = new StatFs(storageDirectory);
            long availableBlocks = stat.getAvailableBlocks();
            long blockSize = stat.getBlockSize();
            // Both factors are long, so the product does not overflow on large cards.
            availableBytes = availableBlocks * blockSize;
        } catch (RuntimeException ex) {

        }

        return availableBytes;

    }

    /**
     * 检查sdcard的可用空间是否足够
     *
     * @return
     */
    public static boolean hasEnoughSpace() {
        // The threshold is 30 MiB: 30 × 1024 × 1024 = 31,457,280 bytes.
        return getAvailableBytes() >= 30 * 1024 * 1024;
    }

    /**
     * 删除文件目录，可以保留指定的文件
     *
     * @param file
     * @param keptFiles
     * @return
     */
    public static boolean deleteRecursive(File file, String[] keptFiles) {
        // Returns false for a missing file. A directory's children are handled first, then the
        // directory itself; a kept file inside it survives, so that directory's delete fails and
        // the result is false. Kept paths are matched with File.equals, which compares path
        // strings, so they must be spelled the way listFiles produces them.
        boolean deleteSuccess = true;

        String tag = null;
        if (!file.exists()) {
            Log.e(tag, "File does not exist.");
            return false;
        }

        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                deleteSuccess &= deleteRecursive(f, keptFiles);
            }
            deleteSuccess &= file.delete();
        } else {
            deleteSuccess = true;
        }
        // After a directory has been deleted, isFile is false, so this block runs only for plain
        // files.
        if (file.isFile()) {
            boolean keep = false;
            if (null != keptFiles) {
                for (int i = 0; i < keptFiles.length; i++) {
                    if (file.equals(new File(keptFiles[i]))) {
                        keep = true;
                        break;
                    }
                }
            }
            if (!keep) {
                deleteSuccess &= file.delete();
            }
        }
        if (!deleteSuccess) {
            Log.e(tag, "Delete failed;");
        }
        return deleteSuccess;
    }

    public static File getCacheSubdir(Context context, String cacheName) {
        // The external cache is used only when storage is mounted and the platform returns a
        // directory; otherwise the internal cache directory serves as the root.
        File cacheFile = context.getExternalCacheDir();
        String cacheRoot = (isExternalStorageMounted() && cacheFile != null) ? cacheFile
                .getAbsolutePath() : context.getCacheDir().getPath();
        cacheFile = new File(cacheRoot + File.separator + cacheName);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }

        return cacheFile;
    }

    /**
     * Returns the app folder under the public Downloads directory, creating it when needed, or
     * null when storage is not mounted. Throws IllegalStateException when the path is a file or
     * cannot be created.
     */
    public static File getDownloadDir() {
        File file = null;

        if (isExternalStorageMounted()) {
            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "Dorrevik");
            if (file.exists()) {
                if (!file.isDirectory()) {
                    throw new IllegalStateException(file.getAbsolutePath()
                            + " already exists and is not a directory");
                }
            } else if (!file.mkdirs()) {
                throw new IllegalStateException(file.getAbsolutePath()
                        + " unable to create directory");
            }
        }

        return file;
    }

    /**
     * 创建图片文件
     * 
     * @return
     */
    public static File createImageFile() {
        File file = null;

        if (isExternalStorageMounted() && hasEnoughSpace()) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Dorrevik");
            boolean isCreated = dir.exists() || dir.mkdirs();
            if (isCreated) {
                // Names have one-second resolution, so two calls within the same second yield the
                // same path; only the path is built, and the file itself is not created.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                file = new File(dir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            }
        }

        return file;
    }
}
