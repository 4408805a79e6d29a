// Stand-in for the Aliyun legacy VOD SDK (not served): an access-key source for one video.
package com.aliyun.vodplayer.media;

import android.content.Context;

public class AliyunDataSource {
    private String videoId, quality, format = "mp4", accessKeyId, accessKeySecret, playKey;

    public String getVideoId() { return videoId; }
    public String getQuality() { return quality; }
    public String getFormat() { return format; }
    public String getAccessKeyId() { return accessKeyId; }
    public String getAccessKeySecret() { return accessKeySecret; }
    public String getPlayKey() { return playKey; }

    public static class AliyunDataSourceBuilder {
        private final AliyunDataSource source = new AliyunDataSource();

        public AliyunDataSourceBuilder(Context context) {
        }

        public void setVideoId(String videoId) { source.videoId = videoId; }
        public void setQuality(String quality) { source.quality = quality; }
        /**
         * This stub drops the flag; the SDK's builder keeps it on the built source.
         */
        public void setForceQuality(boolean force) { }
        public void setAccessKeyId(String id) { source.accessKeyId = id; }
        public void setAccessKeySecret(String secret) { source.accessKeySecret = secret; }
        public void setPlayKey(String playKey) { source.playKey = playKey; }

        public AliyunDataSource build() {
            return source;
        }
    }
}
