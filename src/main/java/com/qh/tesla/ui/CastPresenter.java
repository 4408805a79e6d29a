/*
 * Drives screen casting through the Lelink source SDK and relays its events to a
 * CastContract.View2. Browse, connect and player callbacks from the SDK are posted as numbered
 * messages to uiHandler, which passes them to the view and to the shared PlayState. Backend calls
 * through ApiRequests fetch media data and report device search, play success and play failure. A
 * 401 whose description contains "expired" starts a token refresh, after which the failed request
 * is replayed according to retryAction. The constructor binds the SDK and registers a network
 * receiver, and release() undoes both.
 */
package com.qh.tesla.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.hpplay.sdk.source.api.IBindSdkListener;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.ErrorMessage;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.bean.TvUrlBean;
import com.qh.tesla.player.PlayState;
import com.qh.tesla.util.AppConstants;
import com.qh.tesla.util.JsonUtil;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.LoginNavigator;
import com.qh.tesla.util.NetworkUtil;
import com.qh.tesla.util.TimeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CastPresenter {
    /**
     * Log tag used by every Log.e call in this class.
     */
    public static final String TAG = "f";
    /**
     * Created in the constructor with no Looper argument, so it runs on the looper of the
     * constructing thread. Message codes: 0 devices found, 1 connected, 2 position, 3 started, 4
     * paused, 5 completed, 6 stopped, -1 error.
     */
    Handler uiHandler;
    CastContract.View2 view;
    /**
     * Device from the last connectDevice call; a later call with null keeps it, and startPlay and
     * the failure reports use it.
     */
    private LelinkServiceInfo serviceInfo;
    private MediaPub mediaPub;
    /**
     * Stream chosen by startPlay; null until then, so some failure reports fall back to an empty
     * definition.
     */
    private TvUrlBean.PlayInfoListBean.PlayInfoBean playInfo;
    /**
     * Shared singleton whose state codes are 1 playing, 2 paused and 3 stopped; togglePause reads
     * it to choose between pause and resume.
     */
    private PlayState playState = PlayState.getInstance();
    private AudioManager audioManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private NetworkReceiver networkReceiver;
    private String userId = "";
    /**
     * Empty until setAccessToken is called; a successful token refresh also replaces it, and every
     * report call sends it.
     */
    private String accessToken = "";
    /**
     * Time of the last accepted onConnect, used to drop repeated connect callbacks.
     */
    private long lastConnectTime = 0;

    IConnectListener connectListener = new IConnectListener() {
        @Override
        public void onConnect(LelinkServiceInfo info, int extra) {
            Log.e(TAG, "onConnect: LelinkServiceInfo = " + info.toString() + "     extra = " + extra);
            long current = System.currentTimeMillis();
            // Debounce: a connect within 1000 ms of the last accepted one is ignored. For example,
            // callbacks at 5000 and 5600 ms give one message and one success report.
            if (current - lastConnectTime > 1000) {
                lastConnectTime = current;
                // Message 1 makes the handler stop browsing once a device is connected.
                uiHandler.sendEmptyMessage(1);
                // On an expired token, startCallback refreshes it and replays this report as
                // action 3.
                ApiRequests.reportCastScreenPlaySuccess(info.getName(),playInfo.getDefinition(),accessToken,startCallback);
            }
        }

        @Override
        public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
            Log.e(TAG, "onDisconnect: what =" + what + "    extra=" + extra + "    LelinkServiceInfo=" + info.toString());
            // Every disconnect is reported as a play failure; stopCallback handles an expired
            // token with retry action 4.
            ApiRequests.reportCastScreenPlayFailure(info.getName(),playInfo.getDefinition(),accessToken,stopCallback);
        }
    };

    private IBrowseListener browseListener = new IBrowseListener() {

        @Override
        public void onBrowse(int what, List<LelinkServiceInfo> infos) {
            // Hands the raw list to the handler as message 0, so filtering and view updates happen
            // on the handler's thread; the what code is dropped.
            Message message = new Message();
            message.what = 0;
            message.obj = infos;
            uiHandler.sendMessage(message);
        }
    };
    /**
     * Handles the media data request sent by connectDevice and by retry action 1.
     */
    public TextHttpResponseHandler dataCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            view.onRequestResult(statusCode, headers, response);
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            ErrorMessage errorMessage = JsonUtil.fromJson(response,
                    ErrorMessage.class);
            if (errorMessage != null) {
                // An expired-token 401 is passed to handleTokenError with action 1 and returns
                // early. The view then sees no error, and the data request is sent again once a
                // new token arrives.
                if (statusCode == 401 && errorMessage.getError_description()
                        .contains("expired")) {//token expired
                    handleTokenError(statusCode, response, 1);
                    return;
                }
            }
            // Any other failure reaches the view and is reported as a play failure, with an empty
            // definition when no stream has been chosen yet.
            view.onRequestError(statusCode, headers, response, throwable);
            String definition = playInfo!=null?playInfo.getDefinition():"";
            ApiRequests.reportCastScreenPlayFailure(serviceInfo.getName(), definition,accessToken,stopCallback);
        }
    };

    /**
     * Callback for search-success reports; only failures are handled. An expired token leads to
     * action 2, which restarts browsing rather than resending the report.
     */
    private TextHttpResponseHandler nameCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            handleTokenError(statusCode, response, 2);
        }
    };

    /**
     * Callback for play-success reports; an expired token leads to a refresh and retry action 3.
     */
    private TextHttpResponseHandler startCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            handleTokenError(statusCode, response, 3);
        }
    };

    /**
     * Callback for play-failure reports; an expired token leads to a refresh and retry action 4.
     */
    private TextHttpResponseHandler stopCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            handleTokenError(statusCode, response, 4);
        }
    };

    /**
     * Replays the request that failed on an expired token, after the new token is stored. Action
     * codes match those each callback passes to handleTokenError: 1 data, 2 browse, 3 play
     * success, 4 play failure. Any other value, including 0, does nothing.
     */
    private void retry(int action) {
        if (action == 1) {
            ApiRequests.postJsonUrl(mediaPub.getDataPath(), dataCallback);
        } else if (action == 2) {
            startBrowse2();
        }else if(action == 3){
            ApiRequests.reportCastScreenPlaySuccess(serviceInfo.getName(), playInfo.getDefinition(),accessToken,startCallback);
        }else if (action == 4){
            ApiRequests.reportCastScreenPlayFailure(serviceInfo.getName(), playInfo!=null?playInfo.getDefinition():"",accessToken,stopCallback);
        }
    }

    /**
     * Receives the refresh response and stores the new token both app-wide and in this presenter,
     * so the replayed call sends it. It then replays retryAction.
     */
    protected TextHttpResponseHandler tokenCallback = new TextHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              String response) {
            Map<String, Object> params = JsonUtil
                    .parseMap(response);
            // The response must contain access_token.
            String accessToken = params.get("access_token")
                    .toString();
            AppContext.getInstance().setAccessToken(accessToken);
            CastPresenter.this.accessToken = accessToken;
            retry(retryAction);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response,
                              Throwable throwable) {
            // A failed refresh uses action 0, so an expired refresh token sends the user to the
            // login screen instead of retrying.
            handleTokenError(statusCode, response, 0);
        }
    };
    /**
     * Set by handleTokenError just before a refresh and read by tokenCallback. It holds only one
     * pending action, so overlapping expirations keep the last one.
     */
    private int retryAction = 0;
    /**
     * Player events from the SDK; each state change is posted to uiHandler rather than handled
     * inside the callback.
     */
    ILelinkPlayerListener playerListener = new ILelinkPlayerListener() {
        @Override
        public void onLoading() {
            Log.e(TAG, "onLoading: ");
        }

        @Override
        public void onStart() {
            Log.e(TAG, "onStart: ");
            uiHandler.sendEmptyMessage(3);
        }

        @Override
        public void onPause() {
            Log.e(TAG, "onPause: ");
            uiHandler.sendEmptyMessage(4);
        }

        @Override
        public void onCompletion() {
            Log.e(TAG, "onCompletion: ");
            uiHandler.sendEmptyMessage(5);
        }

        @Override
        public void onStop() {
            Log.e(TAG, "onStop: ");
            uiHandler.sendEmptyMessage(6);
        }

        @Override
        public void onSeekComplete(int pPosition) {
            // Clears the flag set by seekTo2 once the receiver confirms the seek.
            seeking = false;
            Log.e(TAG, "onSeekComplete: pPosition=" + pPosition);
        }

        @Override
        public void onInfo(int what, int extra) {
            Log.e(TAG, "onInfo: what = " + what + "------extra = " + extra);
        }

        @Override
        public void onInfo(int what, String extra) {
            Log.e(TAG, "onInfo: what = " + what + "------extra = " + extra);
        }

        @Override
        public void onError(int what, int extra) {
            Log.e(TAG, "onDismiss: what = " + what + "------extra = " + extra);
            // Any player error becomes message -1, which stops playback.
            uiHandler.sendEmptyMessage(-1);
        }

        @Override
        public void onVolumeChanged(float percent) {
            Log.e(TAG, "onVolumeChanged: percent=" + percent);
        }

        @Override
        public void onPositionUpdate(long duration, long position) {
            Log.e(TAG, "onPositionUpdate: duration=" + duration + "----------position=" + position);
            // The duration is stored here and read by the handler for message 2, so the view gets
            // it together with the boxed position.
            CastPresenter.this.duration = duration;
            Message message = new Message();
            message.what = 2;
            message.obj = position;
            uiHandler.sendMessage(message);
        }
    };
    private boolean seeking = false;
    public final int STATE_ERROR = -1;
    public final int STATE_IDLE = 0;
    public final int STATE_BROWSING = 1;
    public final int STATE_CONNECTED = 2;
    public final int STATE_PLAYING = 3;
    public final int STATE_PAUSED = 4;
    public final int STATE_COMPLETED = 5;
    public final int STATE_STOPPED = 6;
    /**
     * Latest total length from onPositionUpdate; 0 until the first update.
     */
    private long duration = 0;

    /**
     * Must run on a thread with a Looper, since the handler takes the current thread's looper. It
     * builds the dispatcher, binds the SDK, caches the AudioManager and tells the view it is
     * ready. It then registers for Wi-Fi and connectivity broadcasts and a connection-quality
     * listener, and each of these measures the network again.
     */
    public CastPresenter(CastContract.View2 view, Context ctx) {
        this.view = view;
        // play state values: 1 playing, 2 paused, 3 stopped
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        List<LelinkServiceInfo> list = (List<LelinkServiceInfo>) msg.obj;
                        // A null or empty result is ignored, so the view keeps its previous list.
                        if (list == null || list.size() == 0) {
                            return;
                        }
                        // Removes devices with a duplicate IP from the SDK's list in place,
                        // through the iterator. For IPs x, x, y the second x is dropped, and a
                        // search success is reported only for the first x and for y.
                        List<String> iplist = new ArrayList<>();
                        Iterator<LelinkServiceInfo> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            LelinkServiceInfo lelinkServiceInfo = iterator.next();
                            String ip = lelinkServiceInfo.getIp();
                            if (iplist.contains(ip)) {
                                iterator.remove();
                                continue;
                            }
                            ApiRequests.reportCastScreenSearchSuccess(lelinkServiceInfo.getName(),userId,accessToken,nameCallback);
                            iplist.add(ip);
                        }
                        view.onDevicesFound(list);
                        break;
                    // Connected, so browsing is no longer needed.
                    case 1:
                        stopBrowse2();
                        break;
                    case 2:
                        view.onPositionChanged(duration, (long) msg.obj);
                        break;
                    case 3:
                        // Playback started: stop browsing, clear the paused look and mark state 1.
                        stopBrowse2();
                        view.onPauseStateChanged(false);
                        playState.setState(1);
                        break;
                    case 4:
                        view.onPauseStateChanged(true);
                        playState.setState(2);
                        break;
                    case 5:
                        view.onCompleted();
                        break;
                    case -1:
                        // Error: stopPlay2 sets state 3, stops the SDK and tells the view.
                        stopPlay2();
                        break;
                    case 6:
                        // Stopped on the receiver side: set state 3 unless it is already set.
                        if (playState != null && playState.getState() != 3) {
                            playState.setState(3);
                        }
                        break;
                }
            }
        };
        // Listeners are attached only after the bind succeeds, inside bindSdk's callback.
        bindSdk(ctx);
        audioManager = (AudioManager) this.view.getContext2().getSystemService(Context.AUDIO_SERVICE);
        view.onInitialized();
        networkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered with the view's context; release() unregisters it through the same context.
        this.view.getContext2().registerReceiver(networkReceiver, intentFilter);
        // Measures the network once at start rather than waiting for the first broadcast.
        checkNetworkType();
        com.androidnetworking.AndroidNetworking.setConnectionQualityChangeListener(new com.androidnetworking.interfaces.ConnectionQualityChangeListener() {
            @Override
            public void onChange(com.androidnetworking.common.ConnectionQuality connection, int value) {
                checkNetworkType();
            }
        });
    }

    /**
     * On success, installs the browse, play and connect listeners. A failed bind calls bindSdk
     * again from the callback with no limit or delay, so binding repeats until it succeeds. Debug
     * mode is turned on in both cases.
     */
    private void bindSdk(Context context) {
        LelinkSourceSDK.getInstance().bindSdk(context, "YOUR_LELINK_APP_ID",
                "YOUR_LELINK_APP_SECRET", new IBindSdkListener() {
                    @Override
                    public void onBindCallback(boolean status) {
                        if (status) {
                            LelinkSourceSDK.getInstance().setBrowseResultListener(browseListener);
                            LelinkSourceSDK.getInstance().setPlayListener(playerListener);
                            LelinkSourceSDK.getInstance().setConnectListener(connectListener);
                        } else {
                            bindSdk(context);
                        }
                        LelinkSourceSDK.getInstance().setDebugMode(true);
                    }
                });
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void stopBrowse2() {
        LelinkSourceSDK.getInstance().stopBrowse();
    }

    public void startBrowse2() {
        LelinkSourceSDK.getInstance().startBrowse();
    }

    /**
     * Same as startBrowse2; browsing is not stopped first.
     */
    public void restartBrowse() {
        startBrowse2();
    }

    /**
     * Stores the media and the device, and requests the media data; the response reaches the view
     * through dataCallback. It then tells the view the device is connected. A null info reuses the
     * stored device, and with no stored device it throws a RuntimeException.
     */
    public void connectDevice(LelinkServiceInfo info, MediaPub mediaPub) {
        this.mediaPub = mediaPub;
        if (info != null) {
            serviceInfo = info;
        }
        if (serviceInfo == null) {
            throw new RuntimeException();
        }
        ApiRequests.postJsonUrl(mediaPub.getDataPath(), dataCallback);
        view.onDeviceConnected(serviceInfo);
    }

    /**
     * A null argument replays the stream chosen before. playState becomes 1 at once, before the
     * receiver confirms through onStart.
     */
    public void startPlay(TvUrlBean.PlayInfoListBean.PlayInfoBean playInfoBean) {
        if (playInfoBean != null) {
            playInfo = playInfoBean;
        }
        LelinkPlayerInfo info = new LelinkPlayerInfo();
        info.setUrl(playInfo.getPlayURL());
        info.setType(102);
        info.setLelinkServiceInfo(serviceInfo);
        LelinkSourceSDK.getInstance().startPlayMedia(info);
        playState.setState(1);
        view.onPlayStarted();
    }

    /**
     * Switches between paused (2) and playing (1) according to the shared state; any other state,
     * such as 3, does nothing. The receiver's onPause later sets 2 again through message 4.
     */
    public void togglePause() {
        int curState = playState.getState();
        LogUtil.logWarn(AppConstants.tvCallbackKey, "手机控制暂停播放，当前状态：" + curState);
        if (curState == 2) {
            LelinkSourceSDK.getInstance().resume();
            playState.setState(1);
        } else if (curState == 1) {
            playState.setState(2);
            LelinkSourceSDK.getInstance().pause();
        }
    }

    /**
     * Logs the maximum and current music-stream volume of the phone; does nothing without an
     * AudioManager.
     */
    public void logVolume() {
        if (audioManager == null) return;
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        String volumeMsg = String.format("maxVolume = %d curVolume = %d", maxVolume, curVolume);
        LogUtil.logWarn("setTVvolume", volumeMsg);
    }

    /**
     * Marks state 3 before asking the SDK to stop, then notifies the view. It is called directly
     * and on player errors through message -1.
     */
    public void stopPlay2() {
        if (playState != null) {
            playState.setState(3);
        }
        LelinkSourceSDK.getInstance().stopPlay();
        if (view != null) {
            view.onPlayStopped();
        }
    }

    /**
     * Undoes the constructor: unbinds the SDK and drops pending handler messages, so no queued
     * event reaches the view afterwards. It then unregisters the receiver, which throws if the
     * receiver is not registered, so call this once.
     */
    public void release() {
        LelinkSourceSDK.getInstance().unBindSdk();
        mainHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        view.getContext2().unregisterReceiver(networkReceiver);
        com.androidnetworking.AndroidNetworking.removeConnectionQualityChangeListener();
    }

    /**
     * Reads the stream length from playInfo as seconds and keeps the target at most five seconds
     * before the end. For a length of 120 and target 118, 120-118=2 is at most 5, so the seek goes
     * to 115; a target of 100 leaves 20 and stays 100. The value is scaled to milliseconds and
     * back, so the SDK gets seconds. seeking stays true until onSeekComplete.
     */
    public void seekTo2(int seconds) {
        seeking = true;
        double duration = Double.parseDouble(playInfo.getDuration());
        int i = (int) duration - seconds;
        if (i <= 5) {
            seconds = (int) duration - 5;
            seconds *= 1000;
        } else {
            seconds *= 1000;
        }
        TimeUtil.formatHms(seconds);
        LelinkSourceSDK.getInstance().seekTo(seconds / 1000);
    }

    /**
     * Runs NetworkUtil.pingDelay on an io thread and delivers its value to view.onNetworkChanged
     * on the main thread. Errors are swallowed, so a failed measurement leaves the view unchanged.
     */
    private void checkNetworkType() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) {
                e.onNext(NetworkUtil.pingDelay(view.getContext2()));
                e.onComplete();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Integer networkType) {
                        view.onNetworkChanged(networkType);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Measures the network again on each Wi-Fi or connectivity broadcast while a view is attached.
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (view != null) {
                checkNetworkType();
            }
        }
    }

    /**
     * Acts only on a 401 whose parsed body says the token expired; anything else is ignored here.
     * Action 0, from a failed refresh, opens the login screen. Any other action is stored and a
     * refresh is started, and tokenCallback then replays it. For example, startCallback failing
     * with an expired 401 stores 3 and resends the play-success report after the refresh.
     */
    private void handleTokenError(int statusCode, String response, int action) {
        ErrorMessage errorMessage = JsonUtil.fromJson(response,
                ErrorMessage.class);
        if (errorMessage != null) {
            if (statusCode == 401 && errorMessage.getError_description()
                    .contains("expired")) {//token expired
                if (action == 0) {
                    LoginNavigator.startLoginActivity(view.getContext2());
                } else {
                    retryAction = action;
                    ApiRequests.refreshToken((AsyncHttpResponseHandler) tokenCallback);
                }
            }
        }
    }

    public void onResume() {

    }

}
