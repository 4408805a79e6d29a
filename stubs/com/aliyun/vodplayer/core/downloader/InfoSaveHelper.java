// Stand-in for the Aliyun legacy VOD SDK's download-info cache (not served): one properties file per vid and quality
// in the download dir, holding progress, save path, m3u8 index and status.
package com.aliyun.vodplayer.core.downloader;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class InfoSaveHelper {
    private final String dir;

    public InfoSaveHelper(String dir) {
        this.dir = dir;
    }

    /** Restores progress, save path, index and status from the cache, if one was saved. */
    public void fillDownloadInfoFromCache(AliyunDownloadMediaInfo info) {
        File file = file(info);
        if (!file.exists()) return;
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            info.setProgress(Integer.parseInt(p.getProperty("progress", "0")));
            info.setDownloadIndex(Integer.parseInt(p.getProperty("index", "0")));
            if (p.getProperty("savePath") != null) info.setSavePath(p.getProperty("savePath"));
            if (p.getProperty("status") != null) info.setStatus(AliyunDownloadMediaInfo.Status.valueOf(p.getProperty("status")));
        } catch (Exception ignored) {
            // an unreadable cache entry counts as none
        }
    }

    public void saveInfo(AliyunDownloadMediaInfo info) {
        Properties p = new Properties();
        p.setProperty("progress", String.valueOf(info.getProgress()));
        p.setProperty("index", String.valueOf(info.getDownloadIndex()));
        if (info.getSavePath() != null) p.setProperty("savePath", info.getSavePath());
        p.setProperty("status", info.getStatus().name());
        try {
            File file = file(info);
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                p.store(out, null);
            } finally {
                out.close();
            }
        } catch (Exception ignored) {
            // the cache is only a help: a failed write loses nothing else
        }
    }

    public void deleteInfo(AliyunDownloadMediaInfo info) {
        file(info).delete();
    }

    private File file(AliyunDownloadMediaInfo info) {
        return new File(dir, (info.getVid() + "_" + info.getQuality()).replaceAll("[^A-Za-z0-9._-]", "_") + ".info");
    }
}
