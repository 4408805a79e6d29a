/*
 * Measures the external storage directory through StatFs, formats byte counts as text, empties
 * directories recursively, and flags free space below 300 MB. Sizes are block counts times block
 * size in long arithmetic.
 */
package com.qh.tesla.util;

import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.qh.tesla.app.AppContext;

import java.io.File;

public class StorageUtil {

    public static String formatBytes(double bytesSize){

        StringBuilder builder=new StringBuilder();

        // Below 1024 the raw double is printed, so 512 gives "512.0B". Larger values are divided
        // by their unit and printed with two decimals, so 1536 gives "1.50KB".
        if (bytesSize <1024){
            return builder.append(bytesSize).append("B").toString();
        }else if(bytesSize<1024*1024){

            double kbLength = divide(bytesSize, 1024);
            return builder.append(formatTwoDecimals(kbLength)).append("KB").toString();

        }else if(bytesSize<1024*1024*1024){

            double mbLength = divide(bytesSize, 1024*1024);
            return builder.append(formatTwoDecimals(mbLength)).append("MB").toString();

        }else {

            double gbLength = divide(bytesSize, 1024*1024*1024);
            return builder.append(formatTwoDecimals(gbLength)).append("GB").toString();
        }
    }

    public static String formatTwoDecimals(double value){
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", value);
    }

    /**
     * A path that doesn't exist is ignored. A directory passed in is emptied, sub-directories
     * included, but stays itself: callers keep using it (the watch cache).
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    // A child is emptied before its own delete, because File.delete fails on a
                    // non-empty directory. Delete results are not checked.
                    deleteRecursively(files[i]);
                    files[i].delete();
                }
            }
        }
    }

    /**
     * 获取已使用的内部存储空间
     */
    public static String getUsedStorage() {
        File path = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(path.getPath());

        long blockSize = statFs.getBlockSizeLong();
        long totalBlocks = statFs.getBlockCountLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        // Used space is total bytes minus bytes available to apps.
        long usedSize = totalBlocks * blockSize - blockSize * availableBlocks;

        return formatBytes(usedSize);
    }

    /**
     * 获取可用的内部存储空间
     */
    public static String getAvailableStorage() {
        File path = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(path.getPath());

        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        return formatBytes(availableBlocks * blockSize);
    }

    /**
     * 获取内部存储空间的使用百分比
     */
    public static double getUsedPercent() {

        File path = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(path.getPath());

        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        long totalBlocks = statFs.getBlockCountLong();

        // Both sizes are converted to GB before dividing, and the conversion cancels out. For
        // example, 64 GB total with 16 GB available gives 48 / 64 * 100 = 75.0. A zero total
        // yields NaN.
        double totalSpace = divide(totalBlocks * blockSize, 1024L * 1024L * 1024L);
        double usedSpace = divide(totalBlocks * blockSize - blockSize * availableBlocks, 1024L * 1024L * 1024L);


        double usedPercent = usedSpace / totalSpace * 100D;

        return usedPercent;
    }

    public static double divide(double number1, double number2) {
        return number1 / number2;
    }


    /**
     * 判断剩余空间是否小于300M
     *
     * @return true 则存储空间过低
     */
    public static boolean hasLowSpace() {
        try {
            // Free space on the data directory is only logged; the result depends on external
            // storage alone.
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getFreeBlocks();
            long avaibleSpace = availableBlocks * blockSize / 1024 / 1024;
            LogUtil.logError("available", "available:" + avaibleSpace);
            // 外置存储
            File pathe = Environment.getExternalStorageDirectory();
            StatFs state = new StatFs(pathe.getPath());
            // Free space is in whole megabytes. For example, 70000 blocks of 4096 bytes give 273
            // MB, which is below 300 and returns true.
            int pathesize = (int)((long) state.getBlockSize() * state.getAvailableBlocks() / 1024 / 1024);
            LogUtil.logError("available", "space:" + pathesize);
            if (pathesize < 300) return true;
            return false;
        } catch (Exception e) {
            Toast.makeText(AppContext.getAppContext(),"内存卡异常,可能会影响后期下载！！！！",Toast.LENGTH_LONG).show();
            return false;
        }
    }

}
