// Stand-in for the Aliyun legacy VOD SDK (not served): one stream of a video (URL, format, quality).
package com.aliyun.vodplayer.core.requestflow.mtsrequest.bean;

public class PlayInfo {
    private final String url, format, definition;
    private final long duration, size;

    public PlayInfo(String url, String format, String definition, long duration, long size) {
        this.url = url;
        this.format = format;
        this.definition = definition;
        this.duration = duration;
        this.size = size;
    }

    public String getURL() { return url; }
    public String getFormat() { return format; }
    public String getDefinition() { return definition; }
    public long getDuration() { return duration; }
    public long getSize() { return size; }
    // The stand-in's streams are not encrypted: no rand, plain text or complexity.
    public String getRand() { return ""; }
    public String getPlainText() { return ""; }
    public String getComplexity() { return ""; }
}
