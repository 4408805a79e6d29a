package com.qh.tesla.bean;

import com.qh.tesla.ui.VideoDefinition;

/**
 * A stream quality offered for a video, and whether it is the one selected.
 */
public class VideoBean {
    private VideoDefinition qualityEnum;
    private boolean select;

    public VideoDefinition getQualityEnum() { return qualityEnum; }
    public boolean isSelect() { return select; }
}
