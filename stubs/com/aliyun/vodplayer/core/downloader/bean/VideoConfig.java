// Stand-in for the Aliyun legacy VOD SDK (not served): a video's download setting.
package com.aliyun.vodplayer.core.downloader.bean;

public class VideoConfig {
    private String downloadMode;

    /** "off", "on-normal" or "on-encryption". */
    public String getDownloadMode() {
        return downloadMode;
    }
}
