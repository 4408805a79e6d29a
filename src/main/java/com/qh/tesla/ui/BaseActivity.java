/*
 * Abstract base for the app's activities. It gives them a fixed startup order, token and
 * rate-limit retries, network-state dialogs and a loading dialog. onCreate sets the layout when
 * getLayoutId is nonzero, then calls initExtras, then onLoadMore to find views, then the error
 * layout setup, then onRefresh to load data. It then registers the theme and audio receiver and
 * only then marks contentReady. In handleError, an expired token triggers a refresh whose success
 * replays the request through the subclass's retryRequest with the stored code, and an HTTP 429
 * retries the same code after 500 ms.
 */
package com.qh.tesla.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.Entity;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.interf.PagingCallback;
import com.qh.tesla.ui.dialog.DialogFactory;
import com.qh.tesla.ui.dialog.LoadingDialog;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.StatusBarUtil;
import com.qh.tesla.widget.EmptyLayout;

import cz.msebera.android.httpclient.Header;

/**
 * Activity基类
 */
public abstract class BaseActivity<T extends Entity> extends FragmentActivity implements View.OnClickListener, PagingCallback {

    //网络状态提醒
    Dialog netWorkDialog;
    /**
     * Code saved when a token refresh starts, so that tokenCallback can replay that request once
     * the new token arrives.
     */
    protected int retryCode = 0;
    /**
     * When true, the next no-network broadcast shows no dialog and clears the flag, so only one
     * alert is skipped.
     */
    protected boolean skipNextNetworkAlert = false;
    protected BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            // Network types follow the case comments: 1 (Wi-Fi) closes any open network dialog, 2
            // and 3 warn about mobile data, and 0 offers the settings screen.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                switch (DeviceUtil.getNetworkType()) {
                    case 1: //wifi
                        if (netWorkDialog != null && netWorkDialog.isShowing()) {
                            netWorkDialog.dismiss();
                        }
                        break;
                    case 2://移动网络
                    case 3://wap网络
                        AlertDialog.Builder mbuilder = new AlertDialog.Builder(context);
                        mbuilder.setTitle("警告");
                        mbuilder.setMessage(context.getResources().getString(R.string.mediaplay_gprs_warning));
                        mbuilder.setPositiveButton("确定使用", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent;
                                // Above API 10 the Wi-Fi settings action is used; older systems
                                // get the explicit settings component.
                                if (android.os.Build.VERSION.SDK_INT > 10 ) {
                                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                } else {
                                    intent = new Intent();
                                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                                    intent.setComponent(component);
                                    intent.setAction("android.intent.action.VIEW");
                                }
                                startActivity(intent);
                            }
                        });
                        // Not cancelable, so the user has to choose one of the two buttons.
                        mbuilder.setCancelable(false);
                        // Each broadcast replaces netWorkDialog, so the Wi-Fi case only dismisses
                        // the most recent dialog.
                        netWorkDialog = mbuilder.create();
                        netWorkDialog.show();
                        break;
                    case 0://没网
                        if (skipNextNetworkAlert) {
                            skipNextNetworkAlert = false;
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("网络提示信息");
                        builder.setMessage("网络不可用，请先设置网络！");
                        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Intent intent;
                                if (android.os.Build.VERSION.SDK_INT > 10 ) {
                                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                } else {
                                    intent = new Intent();
                                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                                    intent.setComponent(component);
                                    intent.setAction("android.intent.action.VIEW");
                                }
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });
                        netWorkDialog = builder.create();
                        netWorkDialog.show();
                        break;

                }
            }
        }
    };

    protected int emptyLayout = 0;
    protected EmptyLayout errorState;
    protected LayoutInflater inflater;
    /**
     * 数据是否加载完成
     */
    private boolean contentReady;
    private AsyncTask<String, Void, String> task;

    /**
     * Does nothing when the body does not parse into an ErrorMessage. A 401 is acted on only when
     * its description contains "expired"; other 401 errors and other codes are ignored.
     */
    public void handleError(int errorCode, String responseString, int CODE) {
        ErrorMessage errorMsg = JsonUtil.fromJson(responseString, ErrorMessage.class);
        if (errorMsg == null) return;
        if (errorCode == 401) {
            if (errorMsg.getError_description().contains("expired")) { //token过期
                // CODE 0 means there is nothing to replay, so the user is logged out and sent to
                // login; a nonzero code, such as 5 from ADPlayActivity, refreshes the token
                // instead.
                if (CODE == 0) { //不需要重新请求
                    AppContext.getInstance().logout();
                    LoginNavigator.startLoginActivity(this);
                } else {
                    //重新刷新token
                    retryCode = CODE;
                    ApiRequests.refreshToken((AsyncHttpResponseHandler) tokenCallback);
                }
            }
        } else if (errorCode == 429) { //请求次数过多，延时发起网络请求
            // The retry waits 500 ms and then calls the subclass with the same code, with no limit
            // on how many times this repeats.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryRequest(CODE);
                }
            }, 500);
        }
    }

    /**
     * Handles the token refresh. A failure is passed to handleError with code 0, so an expired
     * refresh token leads to login rather than another refresh.
     */
    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
            handleError(arg0, arg2, 0);
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, String arg2) {
            // Stores the new access_token and replays the request saved in retryCode.
            String token = JsonUtil.parseMap(arg2).get("access_token").toString();
            AppContext.getInstance().setAccessToken(token);
            retryRequest(retryCode);
        }
    };

    protected abstract void retryRequest(int CODE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default of 0 skips setContentView.
        if (getLayoutId() != 0){
            setContentView(getLayoutId());
        }
        StatusBarUtil.setTranslucent(this);//透明状态栏
        StatusBarUtil.setColor(this, getResources().getColor(R.color.color_default), 0);//设置状态栏颜色

        inflater = getLayoutInflater();
        //初始化额外的参数
        initExtras(savedInstanceState);
        //初始化 组件
        onLoadMore();
        //初始化 错误布局
        initErrorLayout();
        //加载数据
        onRefresh();
        //activity 监听
        registerThemeReceiver();

        //数据加载完成
        contentReady = true;
    }
    /**
     * 数据错误回调
     */
    private void initErrorLayout(){
        //设置
        errorState = (EmptyLayout) findViewById(R.id.error_layout);
        // The error layout is optional. Clicking it resets emptyLayout to 0 and sets error type 2.
        if(errorState!=null) {
            errorState.setOnLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyLayout = 0;
                    errorState.setErrorType(2);
                }
            });
        }
    }
    /**
     * 取消网络请求
     */
    private void cancelTask(){
        // Cancels with interruption and drops the reference, so a second call does nothing.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }
    /**
     * 主题与音乐改变 监听
     */
    private void registerThemeReceiver(){
        IntentFilter filter = new IntentFilter("action.Theme");
        filter.addAction("action.Audio");
        // Registered here and unregistered in onDestroy, which keeps the receiver tied to this
        // activity's lifetime.
        registerReceiver(themeReceiver, filter);
        // Called once at startup so the current theme is applied before any broadcast arrives.
        onThemeChanged();
    }


    private LoadingDialog loadingDialog;
    public LoadingDialog showLoading() {
        return showLoadingRes(R.string.loading);
    }
    public LoadingDialog showLoadingRes(int textResource) {
        return showLoadingDialog(getString(textResource));
    }
    public LoadingDialog showLoadingDialog(String text ){
        if (!contentReady)
            return null;
        // One dialog is created and reused, and each call only replaces its text before showing it
        // again.
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.createLoadingDialog(this, text);
        }
        if (loadingDialog != null){
            //重新设置文本
            loadingDialog.updateMessage(text);
            //对话框显示
            loadingDialog.show();
        }
        return loadingDialog;
    }
    /**
     * 隐藏loading
     */
    public void hideLoading() {
        if (!contentReady || loadingDialog == null)
            return;
        try {
            loadingDialog.dismiss();
            // The reference is cleared so the next show creates a new dialog; any exception from
            // dismiss is only printed.
            loadingDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected int getLayoutId() {
        return 0;
    }
    protected void initExtras(Bundle extras) {
    }
    @Override
    protected void onStart() {
        super.onStart();

    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        //取消网络请求
        cancelTask();
        // 注销监听程序
        unregisterReceiver(themeReceiver);
        super.onDestroy();
    }
    protected abstract void onThemeChanged();
    protected abstract void onAudioChanged();
    /*主题与音频变化的广播，收到后更新界面*/
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These action strings must match the ones added to the filter in
            // registerThemeReceiver, or the callback never fires.
            if (action.equals("action.Theme"))
                onThemeChanged();
            else if (action.equals("action.Audio"))
                onAudioChanged();
        }
    };

}
