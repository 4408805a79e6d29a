/*
 * Draws and animates a two-position toggle: a stadium-shaped track and a round thumb that slides
 * between its ends, with a white inner track that shrinks or grows to reveal or cover the track
 * color. onSizeChanged derives all geometry from the padded view size. Touch and the setOpened
 * methods move an integer state through 1, 2, 4 when opening and 4, 3, 1 when closing. onDraw
 * steps two progress counters down each frame and turns them into the thumb offset, the thumb
 * stretch and the inner track scale. The default state listener finishes each tap by calling
 * setOpenedAnimated, so after a tap states 2 and 3 last only until that call returns. Only the
 * opened flag is kept across saved instance state.
 */
package com.qh.tesla.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.qh.tesla.R;

public class SwitchView extends View {
    /** aspect ratio of this view */
    private final float aspectRatio = 0.68f;
    private final float shadowRatio = 0.1f;
    /** 默认开启状态背景色 */
    private final int defaultOnTrackColor = 0xFF4BD763;
    /** 默认开启状态边框色 */
    private final int defaultOnBorderColor = 0xFF3AC652;

    /**
     * AccelerateInterpolator with factor 2 maps progress t to t to the fourth power. Progress
     * counts down from 1, so motion starts fast and eases out: 0.9 gives about 0.66 and 0.5 gives
     * 0.0625.
     */
    private final AccelerateInterpolator interpolator = new AccelerateInterpolator(2f);
    private final Paint paint = new Paint();

    // 静态图层
    private final Path trackPath = new Path();
    private final Path thumbPath = new Path();
    /**
     * Shared oval bounds for the thumb arcs. onSizeChanged fixes its top and bottom, and
     * buildThumbPath rewrites only left and right on each frame.
     */
    private final RectF thumbBounds = new RectF();

    // 布局相关坐标及偏移参数
    private int viewWidth;
    private int viewHeight;
    private int contentLeft, contentTop, contentRight, contentBottom;
    private float trackTop, trackLeft, trackBottom, trackRight, trackWidth, trackHeight;
    private float thumbTop, thumbBottom, openThumbX, closedThumbX;
    private float thumbStartX, thumbEndX, thumbDiameter;
    private float thumbRadius, thumbPadding, borderWidth;  // 圆部分半径、直线部分padding、开关边框宽度
    private float thumbMidLeftX, thumbMidRightX;  // 开关半开状态的圆块左右位置
    /**
     * rippleScale is the scale of the white inner track drawn over the colored one. centerX and
     * centerY are the track center, used as the base of that scaling pivot.
     */
    private float shadowOffset, rippleScale, centerX, centerY;
    private RadialGradient shadowGradient;

    // 动画进度
    private float animProgress, toggleProgress;
    /**
     * Stays false until onSizeChanged sees a size larger than the padding in both directions.
     * onDraw draws nothing while it is false, because the geometry fields are not yet set.
     */
    private boolean laidOut = false;

    /** view 状态 */
    private int state;
    /**
     * 上一State
     * 合法的State变更打开 {@code 1 -> 2 -> 4}；合法的State变更关闭 {@code 4 -> 3 -> 1}
     * 根据两个state间隔能确定当前state变更方向
     */
    private int lastState;
    /** 是否开启 */
    private boolean opened;

    /** 开启状态背景色 */
    private int onTrackColor;
    /** 开启状态边框色 */
    private int onBorderColor;
    /** 圆块是否绘制阴影 */
    private boolean shadowEnabled;

    /**
     * Completes a tap. The touch handler moves to transitional state 2 or 3, and this listener at
     * once requests the resting state 4 or 1 with animation. A replacement set through
     * setOnStateChangedListener takes over that step. If it never calls setOpened or
     * setOpenedAnimated, the switch stays in state 2 or 3 and ignores further taps.
     */
    private OnStateChangedListener stateListener = new OnStateChangedListener() {
        @Override
        public void onOpened(SwitchView v) {
            setOpenedAnimated(true);
        }

        @Override
        public void onClosed(SwitchView v) {
            setOpenedAnimated(false);
        }
    };

    public SwitchView(Context context) {
        this(context, null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Attributes are read by index within the SwitchView styleable. Indexes 2 and 3 are the on
        // track and border colors, 0 enables the thumb shadow and 1 sets the initial open state.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchView);
        onTrackColor = typedArray.getColor(2, defaultOnTrackColor);
        onBorderColor = typedArray.getColor(3, defaultOnBorderColor);
        shadowEnabled = typedArray.getBoolean(0, true);
        opened = typedArray.getBoolean(1, false);
        // 4 is the resting open state and 1 the resting closed state. lastState equal to state
        // means no transition, which computeThumbOffset draws as static.
        state = opened ? 4 : 1;
        lastState = state;
        typedArray.recycle();

        // 内置默认值时取系统色
        if (onTrackColor == defaultOnTrackColor && onBorderColor == defaultOnBorderColor) {
            // This runs when both colors still equal the built-in defaults, whether unset or set
            // to those same values. On API 21 and later the theme's colorPrimary and
            // colorPrimaryDark then replace them, and a resolved value of 0 keeps the default.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TypedValue typedValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
                    if (typedValue.data != 0) {
                        onTrackColor = typedValue.data;
                    }
                    typedValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true);
                    if (typedValue.data != 0) {
                        onBorderColor = typedValue.data;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set 开启状态背景色、边框色
     * @param onTrackColor 背景色
     * @param onBorderColor 边框色
     */
    public void setColors(int onTrackColor, int onBorderColor) {
        this.onTrackColor = onTrackColor;
        this.onBorderColor = onBorderColor;
        invalidate();
    }

    public void setShadow(boolean enabled) {
        this.shadowEnabled = enabled;
        invalidate();
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Jumps to the resting state without starting either progress counter, so unless an animation
     * is already running the thumb is drawn straight at its end. Asking for the current resting
     * state does nothing; from state 2 or 3 it still moves, since neither equals the target.
     */
    public void setOpened(boolean open) {
        int newState;
        if (open) {
            newState = 4;
        } else {
            newState = 1;
        }

        if (newState == state) return;

        setState(newState);
    }

    /**
     * Like setOpened, but restarts the thumb animation by setting toggleProgress to 1. The inner
     * track animation restarts only when heading to 4 from 1 or 2, or to 1 from 4 or 3. Reversing
     * a running transition, such as going to 4 from 3, leaves animProgress where it is.
     */
    public void setOpenedAnimated(boolean open) {
        int newState;
        if (open) {
            newState = 4;
        } else {
            newState = 1;
        }

        if (newState == state) return;

        // 过渡中立即变为目标状态，则立即更新背景色动画
        if ((newState == 4 && (state == 1 || state == 2)) || (newState == 1 && (state == 4 || state == 3))) {
            animProgress = 1;
        }

        toggleProgress = 1;

        setState(newState);
    }

    /**
     * The opened flag changes only on reaching a resting state, so during 2 and 3 it keeps its
     * previous value. Recording the previous state here is what gives computeThumbOffset the
     * direction of travel.
     */
    private void setState(int newState) {
        if (!opened && newState == 4) {
            opened = true;
        } else if (opened && newState == 1) {
            opened = false;
        }
        lastState = this.state;
        this.state = newState;
        postInvalidate();
    }

    /**
     * Without an exact width the switch asks for 56dp plus horizontal padding, capped by any
     * AT_MOST limit. Height then follows as 0.68 of that padded width plus vertical padding. At
     * density 2 with no padding this gives 112 by 76 pixels.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            // 56dp
            width = (int)(56 * getResources().getDisplayMetrics().density + 0.5f) + getPaddingLeft() + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (heightMode != MeasureSpec.EXACTLY) {
            height = (int)(width * aspectRatio) + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        laidOut = viewWidth > getPaddingLeft() + getPaddingRight() && viewHeight > getPaddingTop() + getPaddingBottom();

        if (laidOut) {
            // respect padding
            int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
            int availableHeight = viewHeight - getPaddingTop() - getPaddingBottom();

            // Keeps a 1 : 0.68 content box centered in the padded area. If the area is taller than
            // that ratio, the full width is used and the spare height is split above and below;
            // otherwise the full height is used and the spare width is split on each side. For
            // example, 100 wide by 200 tall gives a band about 68 tall with about 66 above and
            // below.
            if (availableWidth * aspectRatio < availableHeight) {
                // 中间左右
                contentLeft = getPaddingLeft();
                contentRight = viewWidth - getPaddingRight();
                int padding = (int)(availableHeight - (availableWidth * aspectRatio)) / 2;
                contentTop = getPaddingTop() + padding;
                contentBottom = getHeight() - getPaddingBottom() - padding;
            } else {
                // full-height
                contentLeft = getPaddingLeft() + (int)(availableWidth - (availableHeight / aspectRatio)) / 2;
                contentRight = getWidth() - getPaddingRight() - (int)(availableWidth - (availableHeight / aspectRatio)) / 2;
                contentTop = getPaddingTop();
                contentBottom = getHeight() - getPaddingBottom();
            }

            // About 9 percent of the content height is kept free above and below the track for the
            // thumb shadow. A content height of 68 gives (int) 6.12 = 6, which leaves a track 56
            // tall.
            shadowOffset = (int)((contentBottom - contentTop) * 0.09f);
            trackLeft = contentLeft;
            trackTop = contentTop + shadowOffset;
            trackRight = contentRight;
            trackBottom = contentBottom - shadowOffset;
            trackWidth = trackRight - trackLeft;
            trackHeight = trackBottom - trackTop;
            centerX = (trackLeft + trackRight) / 2;
            centerY = (trackTop + trackBottom) / 2;

            thumbStartX = trackLeft;
            thumbTop = trackTop;
            thumbBottom = trackBottom;
            // The thumb is a circle as tall as the track. With a track 56 tall, the radius is
            // 26.6, the padding 5.32 and the border width (28 - 26.6) * 2 = 2.8.
            thumbDiameter = trackBottom - trackTop;
            thumbEndX = thumbStartX + thumbDiameter;
            thumbRadius = thumbDiameter / 2 * 0.95f;
            thumbPadding = thumbRadius * 0.2f;  // 中间直线部分padding thumbRadius

            borderWidth = (thumbDiameter / 2 - thumbRadius) * 2f;  // 大圆与小圆间距即为阴影+边框宽度和

            // closedThumbX is the rightmost thumb position, drawn in state 4, and openThumbX is
            // the leftmost, drawn in state 1. The Mid values are those ends pulled inward by
            // thumbPadding, and some transitions start or end there.
            closedThumbX = trackRight - thumbDiameter;
            thumbMidRightX = closedThumbX - thumbPadding;
            openThumbX = trackLeft;
            thumbMidLeftX = openThumbX + thumbPadding;

            // borderWidth is 0.05 of the thumb diameter and the diameter equals the track height,
            // so this is always 0.95. That leaves a thin ring of track color around the white
            // inner track.
            rippleScale = 1 - (borderWidth / trackHeight);

            // Builds a stadium outline: a left half circle from 90 to 270 degrees and a right half
            // circle from 270 to 90, each in a square as tall as the track. arcTo and close join
            // them with straight top and bottom edges.
            trackPath.reset();
            RectF ovalRect = new RectF();
            ovalRect.top = trackTop;
            ovalRect.bottom = trackBottom;
            ovalRect.left = trackLeft;
            ovalRect.right = trackLeft + trackHeight;  // 扇形矩形宽度等于高度
            trackPath.arcTo(ovalRect, 90, 180);
            ovalRect.left = trackRight - trackHeight;
            ovalRect.right = trackRight;
            trackPath.arcTo(ovalRect, 270, 180);
            trackPath.close();

            // Insetting top and bottom by half the border keeps the stroked outline inside the
            // track height.
            thumbBounds.left = thumbStartX;
            thumbBounds.right = thumbEndX;
            thumbBounds.top = thumbTop + borderWidth / 2;
            thumbBounds.bottom = thumbBottom - borderWidth / 2;

            float centerX = (thumbEndX + thumbStartX) / 2;
            float centerY = (thumbBottom + thumbTop) / 2;
            // The shadow gradient is fixed at the thumb's leftmost position and fades from opaque
            // black at the center to transparent at thumbRadius. onDraw moves it together with the
            // thumb by translating the canvas.
            shadowGradient = new RadialGradient(centerX, centerY, thumbRadius,
                0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
        }
    }

    /**
     * 绘制圆块
     * @param split 右半圆向右拉伸的比例
     */
    private void buildThumbPath(float split) {
        // Draws the thumb as two half circles. The left one stays at the resting spot, and the
        // right one shifts right by thumbPadding times split. Split 0 gives a circle and split 1 a
        // pill that is 5.32 pixels wider for a track 56 tall.
        thumbPath.reset();

        // 左半圆
        thumbBounds.left = thumbStartX + borderWidth / 2;
        thumbBounds.right = thumbEndX - borderWidth / 2;
        thumbPath.arcTo(thumbBounds, 90, 180);
        // 右半圆，按比例右移
        thumbBounds.left = thumbStartX + thumbPadding * split + borderWidth / 2;
        thumbBounds.right = thumbEndX + thumbPadding * split - borderWidth / 2;
        thumbPath.arcTo(thumbBounds, 270, 180);
        thumbPath.close();
    }

    /**
     * @param split 如果是开启/关闭中，根据动画进度获取应当偏移量，否则根据State取偏移量
     * @return 圆块X距离最左位置的偏移量
     */
    private float computeThumbOffset(float split) {
        float X = 0;
        // The difference between state and lastState names the transition: 3 is 1 to 4 by
        // setOpened, 2 is 2 to 4 after a tap, 1 is 1 to 2 or 3 to 4, -1 is 4 to 3 or 2 to 1, -2 is
        // 3 to 1 after a tap, and -3 is 4 to 1. Split falls from 1 to 0 during a run, so each
        // formula that reaches state 1 or 4 ends at that state's end position.
        int diff = state - lastState;
        switch (diff) {
            case 3:
                X = closedThumbX - (closedThumbX - openThumbX) * split;
                break;
            case -2:
                if (state == 1) {
                    X = openThumbX + (thumbMidRightX - openThumbX) * split;
                } else if (state == 2) {
                    X = thumbMidLeftX + (closedThumbX - thumbMidLeftX) * split;
                }
                break;
            case -3:
                X = openThumbX + (closedThumbX - openThumbX) * split;
                break;
            case 2:
                if (state == 4) {
                    X = closedThumbX - (closedThumbX - openThumbX) * split;
                } else if (state == 4) {
                    X = thumbMidRightX - (thumbMidRightX - openThumbX) * split;
                }
                break;
            case -1:
                if (state == 3) {
                    X = thumbMidRightX + (closedThumbX - thumbMidRightX) * split;
                } else if (state == 1) {
                    X = openThumbX;
                }
                break;
            case 1:
                if (state == 2) {
                    X = openThumbX;
                } else if (state == 4) {
                    X = closedThumbX - (closedThumbX - thumbMidRightX) * split;
                }
                break;
            // Reached with a difference of 0, where states 1 and 4 are drawn at their ends.
            default:
                // 静态时，按当前状态制定偏移量
                if (state == 1) {
                    X = openThumbX;
                } else if (state == 4) {
                    X = closedThumbX;
                }
                break;
        }
        // The thumb path is built at thumbStartX, which equals openThumbX, so the result is a
        // translation from there. It is 0 for state 1 at rest.
        return X - openThumbX;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!laidOut) return;
        paint.setAntiAlias(true);

        // State 3 counts as on and state 2 as off when picking the track and border colors.
        boolean opened = state == 4 || state == 3;

        // draw track
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(opened ? onTrackColor : 0xFFE3E3E3);
        canvas.drawPath(trackPath, paint);

        // update progress
        animProgress = animProgress - 0.1f > 0 ? animProgress - 0.1f : 0;
        // Each frame lowers both counters by 0.1 and stops at 0, so a run started at 1 lasts about
        // ten frames.
        toggleProgress = toggleProgress - 0.1f > 0 ? toggleProgress - 0.1f : 0;
        float animSplit = interpolator.getInterpolation(animProgress);
        float toggleSplit = interpolator.getInterpolation(toggleProgress);

        // draw background
        float animScale = rippleScale * (opened ? animSplit : 1 - animSplit);
        // When on, the white inner track shrinks from 0.95 to nothing as animSplit falls, and its
        // pivot slides from the track center toward the right end, uncovering the color. When off,
        // it grows from nothing back to 0.95 as the pivot returns to the center. At rest the on
        // track shows only color, and the off track shows white inside a ring of the off color.
        float animDx = (trackRight - centerX - thumbRadius) * (opened ? 1 - animSplit : animSplit);
        canvas.save();
        canvas.scale(animScale, animScale, centerX + animDx, centerY);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(trackPath, paint);
        canvas.restore();

        // draw thumb
        canvas.save();
        // Shifts the thumb along the track and down by shadowOffset so that the shadow falls below
        // it. The later translate by -shadowOffset puts the white thumb back level with the track.
        canvas.translate(computeThumbOffset(toggleSplit), shadowOffset);  // 根据动画进度、状态移动
        // In states 2 and 3 the stretch grows as the run proceeds (1 - split). In other states it
        // shrinks back to a circle as split falls.
        buildThumbPath((state == 3 || state == 2) ? 1 - toggleSplit : toggleSplit);
        if (shadowEnabled) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF333333);
            paint.setShader(shadowGradient);
            canvas.drawPath(thumbPath, paint);
            paint.setShader(null);
        }
        canvas.translate(0, -shadowOffset);
        canvas.scale(0.98f, 0.98f, thumbDiameter / 2, thumbDiameter / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawPath(thumbPath, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The border stroke is half of borderWidth, 1.4 pixels for a track 56 tall, in the on
        // border color or a fixed off color.
        paint.setStrokeWidth(borderWidth * 0.5f);
        paint.setColor(opened ? onBorderColor : 0xFFBFBFBF);
        canvas.drawPath(thumbPath, paint);
        canvas.restore();

        // Clears the shader, style and stroke width so the next frame starts from defaults.
        // Anti-aliasing is turned back on at the top of onDraw.
        paint.reset();

        // Asking for another frame while either counter is above 0 is what drives both animations.
        // Once both reach 0, drawing stops until the state or a setter asks for a redraw.
        if (animProgress > 0 || toggleProgress > 0) invalidate();
    }

    public interface OnStateChangedListener {
        /**
         * Called when the switch is tapped while closed.
         *
         * @param v The SwitchView that was tapped.
         */
        void onOpened(SwitchView v);

        /**
         * Called when the switch is tapped while opened.
         *
         * @param v The SwitchView that was tapped.
         */
        void onClosed(SwitchView v);
    }

    /**
     * A tap is taken only at rest (state 1 or 4) and only when at least one progress counter has
     * reached 0. ACTION_DOWN returns true so the view keeps receiving the gesture. ACTION_UP moves
     * to the transitional state and notifies the state listener, then the click listener.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {

        if (state == 4 || state == 1) {
            // not in animating
            if (animProgress * toggleProgress == 0) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        lastState = state;
                        toggleProgress = 1;
                        if (state == 1) {
                            setState(2);
                            stateListener.onOpened(this);
                        } else if (state == 4) {
                            setState(3);
                            stateListener.onClosed(this);
                        }

                        if (clickListener != null) clickListener.onClick(this);
                        break;
                }
            }
        }
        // Every path except the accepted ACTION_DOWN ends in the standard View handling, including
        // the accepted ACTION_UP.
        return super.onTouchEvent(event);
    }

    /**
     * Kept apart from the View's own listener so that the tap handler can call it directly after
     * the state change.
     */
    private OnClickListener clickListener;

    @Override public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        this.clickListener = l;
    }

    /**
     * Register a callback to be invoked when the switch is tapped.
     *
     * @param listener the callback to call; must not be null
     * @throws IllegalArgumentException if {@code listener} is null
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        // Null is refused because the tap handler calls the listener without a check.
        if (listener == null) {
            throw new IllegalArgumentException("empty listener");
        }
        this.stateListener = listener;
    }

    /**
     * Saves only the opened flag, written as an int, 1 or 0, after the superclass state.
     */
    @SuppressLint("ParcelCreator")
    static final class SavedState extends BaseSavedState {
        private boolean opened;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            opened = in.readInt() == 1;
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(opened ? 1 : 0);
        }
    }

    @Override public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState groundState = new SavedState(superState);
        groundState.opened = opened;
        return groundState;
    }

    @Override public void onRestoreInstanceState(Parcelable state) {
        SavedState groundState = (SavedState)state;
        super.onRestoreInstanceState(groundState.getSuperState());
        opened = groundState.opened;
        // Restores straight to a resting state, 4 or 1, without starting any animation.
        this.state = opened ? 4 : 1;
        invalidate();
    }
}
