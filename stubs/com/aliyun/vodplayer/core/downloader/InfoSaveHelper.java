// Stand-in for the Aliyun legacy VOD SDK's download-info cache (not served): nothing here writes one, so it keeps none.
package com.aliyun.vodplayer.core.downloader;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

public class InfoSaveHelper {
    public InfoSaveHelper(String dir) {
    }

    public void fillDownloadInfoFromCache(AliyunDownloadMediaInfo info) {
    }

    public void deleteInfo(AliyunDownloadMediaInfo info) {
    }
}
