// Stand-in for the Aliyun player SDK (not served): one stream (quality) of a media.
package com.aliyun.player.nativeclass;

public class TrackInfo {
    private final String vodDefinition;
    private final String description;

    public TrackInfo(String vodDefinition, String description) {
        this.vodDefinition = vodDefinition;
        this.description = description;
    }

    /** The quality code, e.g. "FD", "LD", "SD", "HD", "OD". */
    public String getVodDefinition() {
        return vodDefinition;
    }

    public String getDescription() {
        return description;
    }
}
