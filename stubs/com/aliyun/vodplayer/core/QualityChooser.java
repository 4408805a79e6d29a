// Stand-in for the Aliyun legacy VOD SDK (not served): picks the streams of a video to download.
package com.aliyun.vodplayer.core;

import com.aliyun.vodplayer.core.requestflow.mtsrequest.bean.PlayInfo;

import java.util.List;

public class QualityChooser {
    public enum ChoosePriority { EncryptionNormal, EncryptionOnly, NormalOnly }

    private final List<PlayInfo> playInfos;

    public QualityChooser(List<PlayInfo> playInfos) {
        this.playInfos = playInfos;
    }

    /** The stand-in's streams are neither encrypted nor plain to the service: each priority takes them all. */
    public List<PlayInfo> getMatchPlayInfo(ChoosePriority priority) {
        return playInfos;
    }

    public String getClientRand() {
        return "";
    }

    public static String getQualityStr(PlayInfo playInfo) {
        return playInfo.getDefinition();
    }
}
