/*
 * Measures free space through StatFs in KB and holds the thresholds that StorageChecker compares
 * against. External space is measured only while external storage is mounted and is -1 otherwise.
 * Internal space is measured on the system data directory. Both use the long StatFs getters on API
 * 18 and later and the int getters, widened before multiplying, on older releases.
 */
package com.qh.tesla.download;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageSpace {

    // 剩余存储空间阈值，单位为 KB
    public static long LOW_THRESHOLD = 1024 * 100;
    /**
     * Both thresholds are in KB: 102400 KB (100 MB) is the floor hasEnoughSpace requires after a
     * download, and 204800 KB (200 MB) is the level below which isLowStorage warns; the fields are
     * public and non-final.
     */
    public static long WARN_THRESHOLD = 1024 * 200;

    /**
     * 判断当前路径是否在外置 SD 卡中。
     *
     * @param path 当前存储路径
     * @return {@code true} 外置 SD 卡中；{@code false} 内置存储空间。
     */
    public static boolean isOnExternalStorage(String path) {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        if(path != null) {
            // A plain substring test: "/storage/emulated/0/Download" contains
            // "/storage/emulated/0" and counts as external, while a null path counts as internal.
            return path.contains(dir);
        }
        return false;
    }

    /**
     * 外置 SD 卡是否已挂载。
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 得到外置 SD 卡的可用空间，单位为 KB。
     *
     * @return 可用空间，单位为 KB。如果外置 SDCard 不存在，返回 -1。
     */
    public static long getExternalAvailableKb() {
        if (isExternalStorageMounted()) {
            File dir = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(dir.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1024;
            } else {
                // The cast comes before multiplying so the product is computed in long; for
                // example, 4096 * 1000000 blocks is 4096000000, which exceeds the int range.
                return (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1024;
            }
        } else {
            return -1;
        }
    }

    /**
     * 得到应用的内置数据目录的可用空间，单位为 KB。
     *
     * @return 可用空间，单位为 KB。
     */
    public static long getDataAvailableKb() {
        File dir = Environment.getDataDirectory();
        StatFs stat = new StatFs(dir.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1024;
        } else {
            return (long) stat.getBlockSize() * stat.getAvailableBlocks() / 1024;
        }
    }
}
