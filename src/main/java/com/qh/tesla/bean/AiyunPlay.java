/*
 * Data holder nested two levels deep: getPlayAuth().getPlayAuth() yields the token string and
 * getPlayAuth().getVideoMeta().getVideoId() the video id. Every level is null until set, so
 * chained reads need a check at each step.
 */
package com.qh.tesla.bean;

/**
 * Play authorisation of a video: the auth token and the video it is for, plus the media's label.
 */
public class AiyunPlay {
    private String label;
    private PlayAuthBean playAuth;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public PlayAuthBean getPlayAuth() { return playAuth; }
    public void setPlayAuth(PlayAuthBean playAuth) { this.playAuth = playAuth; }

    /**
     * Pairs the auth token with the metadata of the video it was issued for.
     */
    public static class PlayAuthBean {
        private String playAuth;
        private VideoMetaBean videoMeta;

        public String getPlayAuth() { return playAuth; }
        public void setPlayAuth(String playAuth) { this.playAuth = playAuth; }
        public VideoMetaBean getVideoMeta() { return videoMeta; }
        public void setVideoMeta(VideoMetaBean videoMeta) { this.videoMeta = videoMeta; }
    }

    /**
     * Holds only the video id.
     */
    public static class VideoMetaBean {
        private String videoId;

        public String getVideoId() { return videoId; }
        public void setVideoId(String videoId) { this.videoId = videoId; }
    }
}
