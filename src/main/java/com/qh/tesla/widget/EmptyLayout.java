/*
 * A vertical, centred white panel holding a progress spinner and a message line, built in code
 * with no layout file. setErrorType is the one place that switches state: it sets the panel's own
 * visibility, the spinner's visibility and the message text together. The panel's click listener
 * is installed once in the constructor and reads the current state on each tap, so a tap while
 * loading is taken by the panel and goes nowhere.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Covers a content area while it loads, fails or is empty; hidden until a state is set. A tap on
 * the error or no-data state goes to the layout click listener (the callers retry there);
 * setErrorType(HIDE_LAYOUT) shows the content again.
 */
public class EmptyLayout extends LinearLayout {

    /**
     * Values for setErrorType. Any other value shows the panel without the spinner and leaves the
     * message text as it was.
     */
    public static final int NETWORK_ERROR = 1;
    public static final int NETWORK_LOADING = 2;
    public static final int NODATA = 3;
    public static final int HIDE_LAYOUT = 4;

    private final ProgressBar progressBar;
    private final TextView messageView;
    private OnClickListener layoutClickListener;
    /**
     * Read by the click listener on every tap; it starts as HIDE_LAYOUT.
     */
    private int errorType = HIDE_LAYOUT;

    public EmptyLayout(Context context) {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        progressBar = new ProgressBar(context);
        addView(progressBar);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.GRAY);
        addView(messageView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((errorType == NETWORK_ERROR || errorType == NODATA) && layoutClickListener != null) {
                    layoutClickListener.onClick(v);
                }
            }
        });
        // Called last, after both children and the click listener exist, so a new panel starts out
        // GONE.
        setErrorType(HIDE_LAYOUT);
    }

    public void setOnLayoutClickListener(OnClickListener listener) {
        this.layoutClickListener = listener;
    }

    public void setErrorType(int type) {
        errorType = type;
        // GONE rather than INVISIBLE, so the hidden panel takes up no space in its parent.
        setVisibility(type == HIDE_LAYOUT ? GONE : VISIBLE);
        progressBar.setVisibility(type == NETWORK_LOADING ? VISIBLE : GONE);
        switch (type) {
            case NETWORK_ERROR:
                messageView.setText("网络不给力，点击重试");
                break;
            case NETWORK_LOADING:
                messageView.setText("加载中…");
                break;
            case NODATA:
                messageView.setText("暂无内容");
                break;
            // HIDE_LAYOUT leaves the previous text in place; it is not seen because the whole
            // panel is gone.
            default:
                break;
        }
    }
}
