// Stand-in for SmartRefreshLayout 2.x (not served): pulling the content down (or autoRefresh) starts a refresh.
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private RefreshState state = RefreshState.None;
    private boolean enableRefresh = true;
    private OnRefreshListener refreshListener;
    private final int touchSlop;
    private final int headerHeight;
    private float downY;
    private final ProgressBar header;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finishRefresh = new Runnable() {
        @Override
        public void run() {
            finishRefresh();
        }
    };

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new ProgressBar(context);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.WRAP_CONTENT, headerHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /** The current state: RefreshState.None, PullDownToRefresh or Refreshing. */
    public RefreshState getState() {
        return state;
    }

    /** Whether a pull starts a refresh. */
    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    /** Starts refreshing as if pulled, and calls the listener. */
    public boolean autoRefresh() {
        // Here a refresh starts even with refresh disabled or during a pull; the library's
        // autoRefresh returns false unless the layout is idle and refresh is enabled.
        if (state == RefreshState.Refreshing) {
            return false;
        }
        startRefresh();
        return true;
    }

    public boolean isRefreshing() {
        return state == RefreshState.Refreshing;
    }

    /**
     * A second obfuscated name, answering as isRefreshing() does (used where a running refresh is to be
     * finished); kept, since which of the library's methods it stands for is not known.
     */
    public boolean g() {
        return isRefreshing();
    }

    /** Ends the refresh and puts the content back. */
    public SmartRefreshLayout finishRefresh() {
        // Ends at once and without animation here, whereas the library's finishRefresh() waits
        // until the refresh has shown for about 300 ms and then animates the header away.
        handler.removeCallbacks(finishRefresh);
        state = RefreshState.None;
        offsetContent(0);
        return this;
    }

    /** Ends the refresh after the given milliseconds. */
    public SmartRefreshLayout finishRefresh(int delayed) {
        handler.removeCallbacks(finishRefresh);
        handler.postDelayed(finishRefresh, delayed);
        return this;
    }

    private void startRefresh() {
        state = RefreshState.Refreshing;
        offsetContent(headerHeight);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void offsetContent(float offset) {
        header.setVisibility(offset > 0 ? VISIBLE : GONE);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != header) {
                getChildAt(i).setTranslationY(offset);
            }
        }
    }

    private boolean contentAtTop() {
        View content = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableRefresh || state == RefreshState.Refreshing) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop && contentAtTop()) {
            state = RefreshState.PullDownToRefresh;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != RefreshState.PullDownToRefresh) {
            return super.onTouchEvent(ev);
        }
        float pulled = Math.max(0, (ev.getY() - downY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                offsetContent(pulled);
                break;
            case MotionEvent.ACTION_UP:
                if (pulled >= headerHeight) {
                    startRefresh();
                } else {
                    finishRefresh();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                finishRefresh();
                break;
        }
        return true;
    }
}
