/*
 * Sums the size of a file, or of every file under a directory tree, and formats the total as a B,
 * KB, MB or GB string with two decimals. A path that does not exist is created as an empty file
 * during the walk and counts as zero bytes.
 */
package com.qh.tesla.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileSizeUtil {

    private static final String TAG = "k";

    /**
     * 获取路径下所有文件的size大小
     */
    public static String formatPathSize(String path) {

        File directory = new File(path);
        long totalSize = 0L;
        try {
            if (directory.isDirectory()) {
                totalSize = directorySize(directory);
            } else {
                totalSize = readFileLength(directory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return formatSize(totalSize);
    }

    /**
     * 文件存在就返回，不存在就新生成
     */
    private static long readFileLength(File file) throws IOException {
        long size = 0;
        if (file.exists()) {
            // A file that cannot be opened throws here. That ends the whole walk and yields "0B",
            // even though the size itself comes from File.length.
            try (FileInputStream fis = new FileInputStream(file)) {
                size = file.length();
            }
        } else {
            file.createNewFile();
        }

        return size;
    }

    /**
     * 递归获取文件夹大小，获取的是文件大小总和
     */
    private static long directorySize(File dir) throws IOException {
        long dSize = 0;
        File files[] = dir.listFiles();
        // listFiles returns null for a directory it cannot list, which counts as 0 bytes.
        if (files == null) {
            return dSize;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                dSize += directorySize(files[i]);
            } else {
                dSize += readFileLength(files[i]);
            }
        }
        return dSize;
    }

    private static String formatSize(long size) {
        String sizeString = "";
        // Values are divided by the unit before formatting, for example 1536 bytes / 1024 = 1.5,
        // giving "1.50KB".
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) {
            sizeString = "0B";
        } else if (size < 1024) {
            sizeString = df.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            double kb = size;
            kb = kb / 1024;
            sizeString = df.format(kb) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            double kb = size;
            kb = kb / (1024 * 1024);
            sizeString = df.format(kb) + "MB";
        } else {
            double kb = size;
            kb = kb / (1024 * 1024 * 1024);
            sizeString = df.format(kb) + "GB";
        }
        return sizeString;
    }
}
