// Stand-in for the Aliyun legacy VOD SDK (not served): what the VOD service tells of a video.
package com.aliyun.vodplayer.media;

public class AliyunMediaInfo {
    private final String videoId, title, postUrl;

    public AliyunMediaInfo(String videoId, String title, String postUrl) {
        this.videoId = videoId;
        this.title = title;
        this.postUrl = postUrl;
    }

    public String getVideoId() { return videoId; }
    public String getTitle() { return title; }
    public String getPostUrl() { return postUrl; }
}
