/*
 * Plays a message's video full screen in a VideoView with a MediaController, calling
 * PushService.markRead and MessageReadStats.reportMessageRead at start and closing when playback
 * completes. A back button overlays the video, and VideoHandler hides it 3 seconds after the
 * screen opens and 3 seconds after each touch ends. Touching shows the button again and cancels
 * pending hides. The handler reaches the activity through a WeakReference, so a delayed message
 * after the activity is gone does nothing.
 */
package com.qh.tesla.ui;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.qh.tesla.R;
import com.qh.tesla.api.PushService;
import com.qh.tesla.bean.MessageBean;
import com.qh.tesla.util.LogUtil;
import com.qh.tesla.util.MessageReadStats;

import java.lang.ref.WeakReference;

public class MessageVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private VideoView videoView;
    private View backButton;
    private MessageVideoActivity.VideoHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Window.requestFeature throws once content has
        // been set.
        setFullScreen(this);
        setContentView(R.layout.activity_message_video);
        handler = new MessageVideoActivity.VideoHandler(this);
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Message message = Message.obtain();
        // 17 equals 0x11, the hide case in VideoHandler, so the button disappears 3 seconds after
        // opening unless a touch cancels it.
        message.what = 17;
        handler.sendMessageDelayed(message, 3000);
        videoView = (VideoView) findViewById(R.id.vv);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        MessageBean messageBean = getIntent().getParcelableExtra("bean");
        String videoUrl = messageBean.getVideo();
        Uri videoUri = Uri.parse(videoUrl);
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        // VideoView holds the start request until the media is prepared, so calling it right after
        // setVideoURI is enough.
        videoView.start();
        PushService.markRead(messageBean);
        MessageReadStats.reportMessageRead(messageBean);
    }

    // 触摸时显示返回按钮，抬起后延迟隐藏
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // removeCallbacksAndMessages(null) drops every pending message, so a hide scheduled by an
        // earlier touch cannot fire mid-gesture. A cancelled gesture schedules nothing and leaves
        // the button shown until the next finger lift.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            backButton.setVisibility(View.VISIBLE);
            handler.removeCallbacksAndMessages(null);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            Message message = Message.obtain();
            message.what = 17;
            handler.sendMessageDelayed(message, 3000);
        }
        // The event is still passed on, so the MediaController and the back button receive
        // touches.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The screen closes when the video ends, returning to the message list.
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.logInfo("this is error", "onDismiss method is called!!");
        LogUtil.logFatal("this is error", "Media Error," + extra);
        // Returning false leaves the error to VideoView's default handling after logging the extra
        // code.
        return false;
    }

    /**
     * Static, so it takes the activity; the black opaque status bar applies only from API 21,
     * where setStatusBarColor exists.
     */
    public static void setFullScreen(Activity activity) {
        activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // 不透明系统状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 由窗口绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏的颜色为黑色
            window.setStatusBarColor(Color.BLACK);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A static nested class holds no implicit reference to the activity; the WeakReference lets a
     * finished activity be collected while messages are still queued.
     */
    static class VideoHandler extends Handler {
        private WeakReference<MessageVideoActivity> activityRef;

        public VideoHandler(MessageVideoActivity videoActivity) {
            activityRef = new WeakReference<>(videoActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity videoActivity = activityRef.get();
            // The activity has been collected, so the message is ignored.
            if (videoActivity == null) {
                return;
            }
            switch (msg.what) {
                // 0x11 is the 17 sent from onCreate and dispatchTouchEvent.
                case 0x11 :
                    ((MessageVideoActivity)videoActivity).backButton.setVisibility(View.INVISIBLE);
                    break;
                case 0x22:
                    ((MessageVideoActivity)videoActivity).backButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
