// Stand-in for the Aliyun player SDK (not served): play cache settings (the stand-in caches nothing).
package com.aliyun.player.nativeclass;

public class CacheConfig {
    public String mDir;
    public boolean mEnable;
    public long mMaxDurationS;
    public int mMaxSizeMB;
}
