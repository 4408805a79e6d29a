// Stand-in for the Lelink cast SDK (not served): what to play on which TV.
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

public class LelinkPlayerInfo {
    private String url;
    private int type;
    private LelinkServiceInfo serviceInfo;

    public void setUrl(String url) { this.url = url; }
    public void setType(int type) { this.type = type; }
    public LelinkServiceInfo getLelinkServiceInfo() { return serviceInfo; }
    public void setLelinkServiceInfo(LelinkServiceInfo info) { this.serviceInfo = info; }
}
