/*
 * Hosts a single web page in a WebView with back, forward, refresh and close controls. onCreate
 * binds the views through ButterKnife, styles the status bar and clears the fullscreen flag, then
 * initWebView configures the WebView and loads url. The history buttons act on the WebView, and
 * page script can close the activity through the bridge object named "androidTV". initData is
 * empty.
 */
package com.qh.tesla.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.qh.tesla.R;
import com.qh.tesla.util.StatusBarUtil;

public class H5PuzzleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Start page, loaded once at the end of initWebView.
     */
    private String url = "https://tcdk.vendor.example/leyuan";

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.tv_go)
    ImageView tvGo;
    @BindView(R.id.tv_refresh)
    ImageView tvRefresh;
    @BindView(R.id.tv_back)
    ImageView tvBack;
    @BindView(R.id.webview)
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5_puzzle);
        // Must follow setContentView, since the binding looks views up in the inflated layout;
        // webview stays null until this runs.
        ButterKnife.bind(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.color_default), 0);
        StatusBarUtil.setLightStatusBar(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //初始化数据
        initWebView();
        initData();

    }

    /**
     * Back and forward are guarded by canGoBack and canGoForward, so taps at either end of the
     * history do nothing.
     */
    @OnClick({R.id.iv_back, R.id.tv_go, R.id.tv_refresh, R.id.tv_back})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                if (webview.canGoBack()) {
                    webview.goBack();
                }
                break;
            case R.id.tv_go:
                if (webview.canGoForward()) {
                    webview.goForward();
                }
                break;
            case R.id.tv_refresh:
                webview.reload();
                break;
            case R.id.iv_back:
                finish();
                break;
            default:
        }
    }

    public void initWebView() {

        // 设置不用系统浏览器打开,直接显示在当前Webview
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link followed inside the page loads in this same WebView instead of an
                // outside browser. Returning true tells WebView the navigation was handled here.
                view.loadUrl(url);
                return true;
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
        });

        WebSettings webSettings = webview.getSettings();
        // JavaScript must be on for the page and the bridge to work, and scripts may open windows
        // without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Any page shown in this view can call androidTV.backHomeMethodAndroid(), because only
        // methods marked @JavascriptInterface are exposed to script.
        webview.addJavascriptInterface(new JsBridge(), "androidTV");  // 添加JS监听 这样html就能调用客户端

        webview.loadUrl(url);
    }

    /**
     * 返回
     */
    public class JsBridge {

        /**
         * Called from the page's script as its in-page back action, and closes the activity.
         */
        @JavascriptInterface
        public void backHomeMethodAndroid() {
            finish();//返回上一页
        }

    }

    public void initData() {
    }


}
