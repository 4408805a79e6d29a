/*
 * Single sign-on page: onLoadMore loads a bundled HTML page into a WebView, enables JavaScript and
 * clears all cookies, and onRefresh requests tokens through getTokenSt. When the tokens arrive, an
 * openPage call carrying them and the intent's url is built and run in the page, either at once or
 * after the first onPageFinished. pageLoaded and pendingScript are the state shared between the
 * network callback and the WebView client for that hand-off.
 */
package com.qh.tesla.ui;

import cz.msebera.android.httpclient.Header;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.bean.SinglePointBean;
import com.qh.tesla.util.JsonUtil;

/**
 * 单点登录页面
 */
public class SinglePointActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    /**
     * Target address from the "url" extra, passed to openPage as its third argument.
     */
    private String url;
    private ImageView ivBack;
    private SinglePointBean bean;
    private boolean pageLoaded;
    /**
     * Holds only the latest script; a second response before the page loads replaces the first.
     */
    private String pendingScript;

    @Override
    public void onLoadMore() {
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        TextView titleTv = (TextView) findViewById(R.id.tv_single_point_title);
        titleTv.setText(title);
        ivBack = (ImageView) findViewById(R.id.iv_single_point_back);
        ivBack.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webview_single_point);
        // The response handler calls openPage defined by this page; if getTokenSt answers before
        // onPageFinished, the call is held until the page has loaded.
        webView.loadUrl("file:///android_asset/index.html");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        CookieManager instance = CookieManager.getInstance();
        // Session and persistent cookies are both wiped before the sign-in script runs.
        instance.removeSessionCookie();
        instance.removeAllCookie();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("TAG", "shouldOverrideUrlLoading: " + url );
                // Returning false lets the WebView load every URL itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first finished load flushes the pending script; later navigations in
                // the same WebView skip this block.
                if (!pageLoaded) {
                    pageLoaded = true;
                    if (pendingScript != null) {
                        runScript(pendingScript);
                        pendingScript = null;
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        ApiRequests.getTokenSt(responseHandler);
    }

    private TextHttpResponseHandler responseHandler = new TextHttpResponseHandler(){

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
            Log.e("SinglePointActivity", "onFailure: " + responseString );
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.e("SinglePointActivity", "onSuccess: responseString = " + responseString );
            if (responseString != null) {
                bean = JsonUtil.fromJson(responseString, SinglePointBean.class);

                String javaScript1 = "javascript:openPage('https://oauth.service.example/sso/site/index','post','%s','%s','%s')";
                // Each value is escaped for a single-quoted JavaScript string; a null value is
                // formatted as the text null, so the page receives 'null'.
                String result = String.format(javaScript1, escapeJs(bean.getSt1()), escapeJs(bean.getSt2()), escapeJs(url));
                // pageLoaded decides whether the script runs now or waits for onPageFinished,
                // which runs it and clears it.
                if (pageLoaded) {
                    runScript(result);
                } else {
                    pendingScript = result;
                }
            }
        }
    };

    private void runScript(String script) {
        // evaluateJavascript requires API level 19 or later; the returned value is only logged.
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.e("SinglePointActivity", "onReceiveValue: " + value );
            }
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added for
        // each quote would be doubled too; for example a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void onClick(View v) {
        this.finish();
    }

    @Override
    protected void retryRequest(int requestCode) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_single_point;
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    protected void onThemeChanged() {

    }
}
