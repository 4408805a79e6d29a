// Stand-in for the Aliyun legacy VOD SDK (not served): where a download is saved.
package com.aliyun.vodplayer.downloader;

public class AliyunDownloadManager {
    /** dir/<vid>_<quality>.<format>, unsafe file-name characters replaced by '_'. */
    public static String createSavePath(AliyunDownloadMediaInfo info, String dir) {
        String name = (info.getVid() + "_" + info.getQuality()).replaceAll("[^A-Za-z0-9._-]", "_");
        return dir + "/" + name + "." + info.getFormat();
    }
}
