// Stand-in for the Aliyun legacy VOD SDK (not served): download settings.
package com.aliyun.vodplayer.downloader;

public class AliyunDownloadConfig {
    private String downloadDir;
    private String secretImagePath;

    public String getDownloadDir() { return downloadDir; }
    public void setDownloadDir(String downloadDir) { this.downloadDir = downloadDir; }
    public void setSecretImagePath(String secretImagePath) { this.secretImagePath = secretImagePath; }
}
