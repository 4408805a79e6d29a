// Stand-in for the JAnalytics SDK (not served): result of identifyAccount.
package cn.jiguang.analytics.android.api;

public interface AccountCallback {
    void callback(int code, String msg);
}
