// Stand-in for the Aliyun legacy VOD SDK's decryption helper (not served): the stand-in's streams carry no key.
package com.alivc.player;

public class TBMPlayer {
    public static String getKey(String clientRand, String serverRand, String plainText) {
        return "";
    }

    public static int getCircleCount(String clientRand, String serverRand, String complexity) {
        return 0;
    }
}
