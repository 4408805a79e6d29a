// Stand-in for the Aliyun legacy VOD SDK (not served): a play auth for one vid, quality and format.
package com.aliyun.vodplayer.media;

public class AliyunPlayAuth {
    private final String videoId, quality, format;

    public AliyunPlayAuth(String videoId, String quality, String format) {
        this.videoId = videoId;
        this.quality = quality;
        this.format = format;
    }

    public String getVideoId() { return videoId; }
    public String getQuality() { return quality; }
    public String getFormat() { return format; }
}
