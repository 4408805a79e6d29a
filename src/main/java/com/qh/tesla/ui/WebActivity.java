/*
 * Generic web page: getLayoutId reads the url, title and type extras, onLoadMore configures the
 * WebView, and onRefresh loads the url and shows the title. Type 1 turns the cache off; any other
 * value prefers cached content.
 */
package com.qh.tesla.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.qh.tesla.R;

public class WebActivity extends BaseActivity {
    private WebView webView;
    private String url;
    private String title;
    private int type;
    private TextView titleView;
    private ImageView backButton;

    @Override
    public void onClick(View view) {
        this.finish();
    }

    @Override
    public void onLoadMore() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.feedback_back_btn);
        backButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Local file access is disabled for the page, including access from file: URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // type must already be set here, which holds only if getLayoutId ran before onLoadMore.
        if (type == 1) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // DOM storage and the database API are enabled for pages that use them.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public void onRefresh() {
        webView.loadUrl(url);
        titleView.setText(title);
    }

    @Override
    protected void retryRequest(int requestCode) {

    }

    @Override
    protected int getLayoutId() {
        // Extras are stored in fields for onLoadMore and onRefresh; a missing type extra defaults
        // to 0, which selects the cache-first mode.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        type = getIntent().getIntExtra("type", 0);
        return R.layout.activity_web;
    }

    @Override
    protected void onAudioChanged() {

    }

    @Override
    protected void onThemeChanged() {

    }
}
