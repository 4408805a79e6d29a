/*
 * Plays one video full-screen on the shared MediaPlayManager player, with swipe gestures for
 * seeking, volume and brightness. BaseActivity's startup calls onLoadMore first, which finds views
 * and wires the buttons, the surface and the touch handling. It then calls onRefresh, which sets
 * up full screen, binds this activity as the player callback and requests a play auth for the
 * "vid" extra. A successful auth response leads to getApi, which prepares the source. onPrepared2
 * then starts playback, and onCompletion2 releases the player and closes the screen. During a
 * drag, mOldVolume, mBrightness and mSeekPosition hold per-gesture state, and endGesture resets
 * them and posts to hideOverlayHandler.
 */
package com.qh.tesla.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.VidAuth;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.bean.AiyunPlay;
import com.qh.tesla.download.MediaPlayManager;
import com.qh.tesla.util.JsonUtil;

import cz.msebera.android.httpclient.Header;

public class ADPlayActivity extends BaseActivity implements MediaPlayManager.PlayerCallback {

    private AudioManager am;
    /**
     * Brightness at the start of the current vertical drag; -1 means not captured yet, so
     * onBrightnessSlide reads the window value on its first call and endGesture resets it.
     */
    private float mBrightness = -1f;
    /**
     * Stream volume at the start of the current drag; -1 makes onVolumeSlide read the system
     * volume once per gesture.
     */
    private int mOldVolume = -1;
    private TextView mVolumeBrightnessTextView;
    private TextView mVolumeTextView;
    private TextView mFastForwardTextView;
    private TextView mFastForwardTargetTextView;
    private TextView mFastForwardAllTextView;
    private SurfaceView surfaceView ;
    private ImageView ivPlay;
    private int mMaxVolume;
    //播放状态
    private int iPLAYER_STATE;
    /**
     * Set in onRefresh and used by GestureListener to split the screen into a left half for
     * brightness and a right half for volume.
     */
    private int screenWidth;
    /**
     * Pending seek target in milliseconds set by onProgressSlide; -1 means no seek is pending, and
     * message 3 applies it and resets it to -1.
     */
    private long mSeekPosition = -1;
    private String vid;
    private String playAuth;
    private ImageView finish;
    /**
     * Length in milliseconds stored once playback is prepared; onProgressSlide reads the duration
     * again from the player instead.
     */
    private int duration;

    /**
     * Response handler for the play-auth request, shared by onRefresh and retryRequest so that a
     * retry goes through the same success path.
     */
    private TextHttpResponseHandler callback = new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.v("auth_failure", statusCode + ":" + responseString);
            // Passes code 5 so that a 429 or an expired-token refresh in BaseActivity.handleError
            // ends up calling retryRequest(5).
            handleError(statusCode, responseString, 5);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Log.v("auth_success", statusCode + ":" + responseString);
            // A response can arrive after the user has closed the screen, and this check keeps a
            // source from being set on the player then.
            if (ADPlayActivity.this.isFinishing() || ADPlayActivity.this.isDestroyed()) {
                return;
            }
            AiyunPlay ad = JsonUtil.fromJson(responseString, AiyunPlay.class);
            playAuth = ad.getPlayAuth().getPlayAuth();
            getApi();
        }
    };
    private Handler idlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    @Override
    protected void retryRequest(int CODE) {
        // Only code 5, the play-auth request, is replayed; any other code does nothing.
        switch (CODE) {
            case 5:
                //刷新播放地址
                ApiRequests.getMediaPlayV2(vid, callback);
                break;
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_ad;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onThemeChanged() {

    }

    @Override
    protected void onAudioChanged() {

    }


    @Override
    public void onLoadMore() {
        mVolumeBrightnessTextView = (TextView) findViewById(R.id.app_video_brightness);
        mVolumeTextView = (TextView) findViewById(R.id.app_video_volume);
        surfaceView = (SurfaceView)findViewById(R.id.ad_surfaceView);
        finish = (ImageView)findViewById(R.id.ad_finish);
        ivPlay = (ImageView)findViewById(R.id.ad_play);

        mFastForwardTextView = (TextView) findViewById(R.id.app_video_fastForward);
        mFastForwardTargetTextView = (TextView) findViewById(R.id.app_video_fastForward_target);
        mFastForwardAllTextView = (TextView) findViewById(R.id.app_video_fastForward_all);

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player is only paused here; the stop and release happen in onDestroy.
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().pause();
                finish();
            }
        });


        ivPlay.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                togglePlayPause();
            }});


        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Connects the player to the surface once it exists; surfaceDestroyed sets the
                // display back to null so the player does not keep the old holder.
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().setDisplay(surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                // Asks the player to redraw when the surface changes size or format.
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().redraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                MediaPlayManager.getInstance(getApplicationContext()).getPlayer().setDisplay(null);
            }
        });
        surfaceView.setFocusable(true);
        surfaceView.setClickable(true);
        surfaceView.setLongClickable(true);
        final GestureDetector gestureDetector = new GestureDetector(this,
                new GestureListener());
        // The gesture detector sees each event first. A tap is consumed by onSingleTapUp returning
        // true, so only other lifts reach the ACTION_UP branch and end the gesture.
        surfaceView.setOnTouchListener((view, event) -> {
            if (gestureDetector.onTouchEvent(event))
                return true;
            // 处理手势结束
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    endGesture();
                    break;
            }
            return false;
        });
    }

    @Override
    public void onRefresh() {
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Activity在竖屏时宽度不包括虚拟按键
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 隐藏NavigationBar
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        surfaceView.setSystemUiVisibility(uiOptions);

        // Initialises the player, makes this activity the receiver of callbacks such as
        // onPrepared2 and onCompletion2, and binds the listeners, all before any source is
        // requested.
        MediaPlayManager.getInstance(getApplicationContext()).initPlayer();
        MediaPlayManager.getInstance(getApplicationContext()).setCallback(this);
        MediaPlayManager.getInstance(getApplicationContext()).bindPlayerListeners();

        // Without a "vid" extra no auth is requested, so nothing is prepared or played.
        vid = (String) getIntent().getSerializableExtra("vid");
        if (vid != null) {
            ApiRequests.getMediaPlayV2(vid, callback);
        }
    }

    /**
     * Runs only after the auth response has filled playAuth. It pairs the token with vid as the
     * source, and prepare() later leads to onPrepared2.
     */
    private void getApi() {
        VidAuth vidAuth = new VidAuth();
        vidAuth.setPlayAuth(playAuth);
        vidAuth.setVid(vid);
        vidAuth.setQuality("HD", false);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().setDataSource(vidAuth);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().prepare();
    }
    // 播放状态：3 播放中，4 暂停
    public void togglePlayPause() {
        // Only state 3 (playing) and state 4 (paused) switch; any other state, such as before
        // preparation, leaves the button and player unchanged.
        if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 3) {
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().pause();
            ivPlay.setImageResource(R.drawable.btn_video_play_scan);
        } else if (MediaPlayManager.getInstance(getApplicationContext()).getPlayState() == 4) {
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
            ivPlay.setImageResource(R.drawable.btn_video_pause_scan);
        }
    }
    @Override
    public void onPrepared2() {
        // Playback starts as soon as the player is prepared, with no user action.
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
        //总时长
        duration = (int) MediaPlayManager.getInstance(getApplicationContext()).getPlayer().getDuration();
    }

    @Override
    public void onBufferingUpdate(int i) {
    }

    @Override
    public void onCompletion2() {
        // The callback is cleared before stop and release so this activity gets no further player
        // events.
        MediaPlayManager.getInstance(getApplicationContext()).setCallback(null);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().stop();
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().release();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the player when the activity returns, but only if it was left paused (state 4).
        resumeAuidoPalyer();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Pauses only while playing, so the paused state is what resumeAuidoPalyer later checks.
        pauseAuidoPalyer();
    }

    private void resumeAuidoPalyer() {
        iPLAYER_STATE = MediaPlayManager.getInstance(getApplicationContext()).getPlayState();
        if (iPLAYER_STATE == 4) {
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().start();
        } else if (iPLAYER_STATE == 3) {
        }
    }

    private void pauseAuidoPalyer() {
        iPLAYER_STATE = MediaPlayManager.getInstance(getApplicationContext()).getPlayState();
        if (iPLAYER_STATE == 3) {
            MediaPlayManager.getInstance(getApplicationContext()).getPlayer().pause();
        }
    }


    @Override
    public void onDestroy(){
        // Resets the shared manager's state to 0 and drops this activity as callback before
        // stopping and releasing the player. This way the singleton no longer reports playing or
        // paused for this screen.
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().pause();
        MediaPlayManager.getInstance(getApplicationContext()).setPlayState(0);
        MediaPlayManager.getInstance(getApplicationContext()).setCallback(null);
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().stop();
        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().release();
        super.onDestroy();

        idlHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Sorts each drag once, at its first scroll, into seek, volume or brightness, and keeps that
     * choice until the next finger down.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /** 是否是按下的标识，默认为其他动作，true为按下标识，false为其他动作  */
        private boolean mIsDownTouch;
        /** 是否是声音控制,默认为亮度控制，true为声音控制，false为亮度控制 */
        private boolean mIsVolume;
        /** 是否横向滑动，默认为纵向滑动,true为横向滑动，false为纵向滑动 */
        private boolean mIsLandscape;

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks a new gesture so that the next onScroll decides direction and side again.
            mIsDownTouch = true;
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Returning true makes the touch listener treat a tap as handled, so endGesture does
            // not run for it.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        /**
         * 滑动时调节进度、音量或亮度
         *
         * @param e1 The first down motion event that started the scrolling.
         * @param e2 The move motion event that triggered the current onScroll.
         * @param distanceX The distance along the X axis that has been scrolled
         * since the last call to onScroll. This is NOT the distance between
         * {@code e1} and {@code e2}.
         * @param distanceY The distance along the Y axis that has been scrolled
         * since the last call to onScroll. This is NOT the distance between
         * {@code e1} and {@code e2}.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // These offsets are measured from the original down event, so they are totals for the
            // whole drag, unlike distanceX and distanceY, which are only the last step.
            float mOldX = e1.getX();
            float y = e1.getY() - e2.getY();
            float xDistance = mOldX - e2.getX();

            if (mIsDownTouch) {
                // 判断手势以水平方向为主还是竖直方向位主
                mIsLandscape = Math.abs(distanceX) >= Math.abs(distanceY);
                // 设定音量控制的范围主要是以右半边为准，但是不包含虚拟按键的宽度
                // 判断手势是否是在左半边或者右半边，true则为右半边，false则为左半边
                mIsVolume = mOldX > screenWidth * 0.5f;
                // 手势落下的标识设定为false
                mIsDownTouch = false;
            }

            if (mIsLandscape) {
                // 横向手势
                onProgressSlide(-xDistance / surfaceView.getWidth());
            } else {
                // e1.y minus e2.y is positive when the finger moves up, so an upward drag raises
                // volume or brightness.
                float percent = y / surfaceView.getHeight();
                if (mIsVolume) {
                    onVolumeSlide(percent);
                } else {
                    onBrightnessSlide(percent);
                }
            }
            // The superclass returns false here, so scroll events stay unconsumed and the lift at
            // the end still reaches endGesture.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /** 手势结束 */
    private void endGesture() {
        // 恢复标识
        mOldVolume = -1;
        // Clearing the baselines makes the next drag start from the current system volume and
        // window brightness.
        mBrightness = -1f;
        // 隐藏滑动产生的提示控件
        if (mSeekPosition >= 0) {
            // The seek is applied at once when the finger lifts; the pending message is removed
            // first so only one seek is queued.
            hideOverlayHandler.removeMessages(3);
            hideOverlayHandler.sendEmptyMessage(3);
        }
        hideOverlayHandler.removeMessages(4);
        // The overlays stay visible for 500 ms after the lift; removing the earlier message
        // restarts that delay on each new gesture.
        hideOverlayHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Runs on the main looper. Message 3 performs the pending seek and message 4 hides all five
     * overlay views.
     */
    private Handler hideOverlayHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    if (mSeekPosition >= 0) {//滑动对视频播放的播放的影响
                        // The seek target is truncated to int milliseconds.
                        MediaPlayManager.getInstance(getApplicationContext()).getPlayer().seekTo((int) mSeekPosition);
                        mSeekPosition = -1;
                    }
                    break;
                case 4:
                    mVolumeTextView.setVisibility(View.GONE);
                    mVolumeBrightnessTextView.setVisibility(View.GONE);
                    mFastForwardTextView.setVisibility(View.GONE);
                    mFastForwardTargetTextView.setVisibility(View.GONE);
                    mFastForwardAllTextView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     *滑动改变声音大小
     *
     * @param percent
     */
    private void onVolumeSlide(float percent) {
        if (mOldVolume == -1) {
            // Read only once per gesture; because percent is a total from the drag start, it is
            // added to this baseline rather than built up.
            mOldVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mOldVolume < 0)
                mOldVolume = 0;
        }
        // With a maximum of 15, a baseline of 5 and percent 0.4, this gives 6 + 5 = 11, which is
        // shown as 73%. Results outside 0 to max are clamped.
        int index = (int) (percent * mMaxVolume) + mOldVolume;
        if (index > mMaxVolume){
            index = mMaxVolume;
        }else if (index < 0){
            index = 0;
        }
        // 变更声音
        am.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // 计算音量百分比
        int i = (int) ( (index * 1.0 / mMaxVolume) * 100 );
        String s = i + "%";
        // Zero volume shows "off" with the muted icon instead of "0%".
        if (i == 0) {
            s = "off";
        }
        // 显示
        if (i == 0) {
            mVolumeTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.simple_player_volume_off_white_36dp, 0, 0);
        }else {
            mVolumeTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.simple_player_volume_up_white_36dp, 0, 0);
        }
        // Hides the brightness label so that only the volume label shows during this drag.
        mVolumeBrightnessTextView.setVisibility(View.GONE);
        mVolumeTextView.setVisibility(android.view.View.VISIBLE);
        mVolumeTextView.setText(s);
        mVolumeTextView.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * 滑动改变亮度
     * @param percent
     */
    private void  onBrightnessSlide(float percent) {
        if (mBrightness < 0) {
            // A negative screenBrightness means the window follows the system setting, so the drag
            // starts from 0.5. The result is always kept between 0.01 and 1.0.
            mBrightness = getWindow().getAttributes().screenBrightness;
            if (mBrightness <= 0.00f) {
                mBrightness = 0.50f;
            } else if (mBrightness < 0.01f) {
                mBrightness = 0.01f;
            }
        }
        mVolumeBrightnessTextView.setVisibility(View.VISIBLE);
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        // Starting at 0.5 with percent 0.3 gives 0.8, which is shown as "80%" and applied to this
        // window only.
        lpa.screenBrightness = mBrightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        mVolumeBrightnessTextView.setText(((int) (lpa.screenBrightness * 100)) + "%");
        getWindow().setAttributes(lpa);
    }

    /**
     * 滑动改变播放进度
     *
     * @param percent
     */
    private void onProgressSlide(float percent) {
        // The largest jump is 100 s or the remaining time, whichever is smaller. For example, at
        // 30000 of 60000 ms, percent 0.5 gives delta 15000, a target of 45000, and the labels
        // "+15s" and "00:45/01:00".
        long position = MediaPlayManager.getInstance(getApplicationContext()).getCurrentPosition();
        long duration = MediaPlayManager.getInstance(getApplicationContext()).getPlayer().getDuration();
        long deltaMax = Math.min(100 * 1000, duration - position);
        long delta = (long) (deltaMax * percent);
        mSeekPosition = delta + position;
        if (mSeekPosition > duration){
            mSeekPosition = duration;
        }else if ( mSeekPosition<= 0){
            mSeekPosition = 0;
            delta = -position;
        }

        // Shows whole seconds only. A drag worth less than 1 s updates no labels, but
        // mSeekPosition is still set and the seek still happens on lift.
        int showDelta = (int) delta / 1000;
        if (showDelta != 0) {
            String text = showDelta > 0 ? ("+" + showDelta) : "" + showDelta;
            mFastForwardTextView.setText(text+"s");
            mFastForwardTargetTextView.setText(formator(mSeekPosition)+"/");
            mFastForwardAllTextView.setText(formator(duration));
            mFastForwardTextView.setVisibility(View.VISIBLE);
            mFastForwardTargetTextView.setVisibility(View.VISIBLE);
            mFastForwardAllTextView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 将毫秒数转为xx:xx格式的字符串
     *
     * @param millisecond
     * @return
     */
    private String formator(final long millisecond) {
        // 小时:分钟:秒
        // 1小时 = 3600 * 1000 毫秒
        int second = (int) (millisecond / 1000);
        // 秒
        int s = second % 60;
        // 分钟
        int m = second / 60 % 60;
        // 小时
        int h = second / 3600;
        // 格式化后的字符串
        String newTime;
        // 有小时（1小时 = 3600 * 1000 毫秒）
        if (h > 0) {
            // An hour or more adds the hour field: 3725000 ms is 3725 s, which gives "01:02:05",
            // while 45000 ms gives "00:45".
            newTime = String.format("%02d:%02d:%02d", h, m, s);
        }
        // 只有分钟
        else {
            newTime = String.format("%02d:%02d", m, s);
        }
        return newTime;
    }

    @Override
    public void onSeekComplete2() {

    }

    /**
     * Player errors get no handling here; the screen stays open as it is.
     */
    @Override
    public void onError2(ErrorInfo errorInfo) {

    }

    @Override
    public void onTrackChanged(TrackInfo trackInfo) {

    }

    @Override
    public void onTrackChangeFailed(TrackInfo trackInfo, ErrorInfo errorInfo) {

    }

}
