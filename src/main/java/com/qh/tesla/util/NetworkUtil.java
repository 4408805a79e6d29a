/*
 * Measures round-trip latency to the Wi-Fi gateway. It runs the system ping binary against the
 * DHCP gateway address and reads the whole-millisecond part of the average from ping's summary
 * line. getGatewayIp and intToIp supply the target address. pingDelay blocks while the four pings
 * run and the output is read.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.squareup.haha.guava.base.Joiner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class NetworkUtil {
    public static final String tag = "w";

    public static int pingDelay(Context context) {
        Joiner.checkNotNull(context);
        // Integer.MAX_VALUE stays as the result if ping cannot be started or no line containing
        // "avg" appears.
        int delay = Integer.MAX_VALUE;
        String money = new String();
        Runtime run = Runtime.getRuntime();
        Process pro = null;
        try {
            pro = run.exec(String.format("/system/bin/ping -c 4 %s", getGatewayIp(context.getApplicationContext())));
            BufferedReader buf = new BufferedReader(new InputStreamReader(pro.getInputStream()));
            String line = null;
            while ((line = buf.readLine()) != null) {
                LogUtil.logWarn(tag, line);
                // For a summary such as "rtt min/avg/max/mdev = 1.234/5.678/9.1/0.5 ms", the
                // search for '/' from index 20 skips the slashes in the label and finds index 28.
                // The text up to the next '.' is "5", the whole-millisecond average.
                if (line.contains("avg")) {
                    int i = line.indexOf("/", 20);
                    int j = line.indexOf(".", i);
                    money = line.substring(i + 1, j);
                }
            }
            LogUtil.logWarn(tag, String.format("delay is %s", money));
            if (!TextUtils.isEmpty(money)) delay = Integer.valueOf(money);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (pro != null) pro.destroy();
        }
        return delay;
    }

    public static String getGatewayIp(Context context) {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return intToIp(wm.getDhcpInfo().gateway);
    }

    /**
     * The gateway int holds the first octet in its lowest byte, so bytes are read from low to
     * high. For example, 0x0101A8C0 gives 192.168.1.1.
     */
    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + ((i >>>= 8) & 0xFF) + "." + (i >>> 8 & 0xFF);
    }
}
