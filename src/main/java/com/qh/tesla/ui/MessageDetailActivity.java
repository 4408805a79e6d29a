/*
 * Shows one message's web page in a WebView whose URL is the list screen's base URL followed by
 * the message id. Starting the load also calls PushService.markRead and
 * MessageReadStats.reportMessageRead for that message. Links tapped inside the page are handed to
 * the system as ACTION_VIEW intents instead of loading in the WebView, and onDestroy stops,
 * detaches and destroys the WebView.
 */
package com.qh.tesla.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.qh.tesla.R;
import com.qh.tesla.api.PushService;
import com.qh.tesla.bean.MessageBean;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.MessageReadStats;

public class MessageDetailActivity extends Activity {

    private WebView webView;
    private LinearLayout totalLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtil.setStatusBarDefault(this);
        setContentView(R.layout.activity_message_detail);
        findViewById(R.id.message_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.wv);
        totalLayout = (LinearLayout) findViewById(R.id.ll_total);
        initWebView();
    }

    /**
     * Some settings are set twice; the last call wins, so the cache mode ends as LOAD_NO_CACHE and
     * the page is always fetched from the network.
     */
    public void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // links inside the page are opened outside the app
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        };

        webView.setWebViewClient(webViewClient);
        MessageBean messageBean = getIntent().getParcelableExtra("bean");
        String baseUrl = getIntent().getStringExtra("base_url");
        // Plain concatenation: a base "B" and id "42" give "B42". A missing "base_url" extra
        // formats as the text "null".
        String url = String.format("%s%s", baseUrl, messageBean.getMessageId());
        webView.loadUrl(url);
        // Read marking runs when loading starts, not when the page finishes.
        PushService.markRead(messageBean);
        MessageReadStats.reportMessageRead(messageBean);
    }

    @Override
    protected void onDestroy() {
        // The view is removed from its parent before destroy, so it is no longer attached when its
        // resources are freed.
        webView.stopLoading();
        totalLayout.removeView(webView);
        webView.destroy();
        super.onDestroy();
    }
}
