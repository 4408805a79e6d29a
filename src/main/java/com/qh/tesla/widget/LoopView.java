/*
 * A wheel whose whole state is one float, offset, the scroll position in pixels: item i is centred
 * when offset equals i times itemHeight. Indices are taken modulo the list size, so the wheel has
 * no ends. Dragging changes offset directly; release calls settle, which animates offset to the
 * nearest whole row and tells the listener the wrapped index. onDraw works everything out from
 * offset alone, so setInitPosition, dragging and the settle animation all redraw through the same
 * path.
 */
package com.qh.tesla.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker over a list of labels, wrapping around at both ends. Dragging turns it; on release
 * it settles on the nearest label, which is drawn dark in the middle row and reported to the
 * listener.
 */
public class LoopView extends View {

    /**
     * Sets the measured height; onDraw paints one extra row above and below, so rows slide in at
     * the edges while scrolling.
     */
    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;
    /**
     * Row height is 2.2 times the text size: 18sp at density 2 is 36 px text and 79.2 px rows,
     * giving a default height of 396 px.
     */
    private final float itemHeight;
    private List<String> dataList = new ArrayList<>();
    private IndexCallback listener;
    /**
     * Not bounded in either direction; a negative value scrolls before the first item and wraps
     * round to the last ones.
     */
    private float offset;
    private float lastY;
    private ValueAnimator settleAnimator;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        itemHeight = textSize * 2.2f;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLoopListener(IndexCallback listener) {
        this.listener = listener;
    }

    public void setDataList(List<String> dataList) {
        // With an empty list the wheel draws nothing and ignores touches.
        this.dataList = dataList;
        invalidate();
    }

    public void setInitPosition(int position) {
        // Jumps without animation and does not call the listener; position 3 gives offset 3 times
        // itemHeight, centring item 3.
        offset = position * itemHeight;
        invalidate();
    }

    private int wrap(int index) {
        int n = dataList.size();
        // Java's % keeps the sign of the dividend, so the added n and second % bring negative
        // indices into range: with n = 5, -1 becomes 4 and 7 becomes 2. The list must not be
        // empty; both callers check that first.
        return ((index % n) + n) % n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataList.isEmpty()) return;
        float centerY = getHeight() / 2f;
        // base is the row at or above the centre and shift is how far offset has moved past it.
        // With itemHeight 80 and offset 220, base is 2, shift 60 and selected round(2.75) = 3;
        // item 3 is drawn 20 px below the centre, nearer than item 2 at 60 px above.
        int base = (int) Math.floor(offset / itemHeight);
        float shift = offset - base * itemHeight;
        int selected = Math.round(offset / itemHeight);
        // Integer division makes 5 / 2 equal 2, so k runs from -3 to 3: seven rows.
        for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
            float y = centerY + k * itemHeight - shift;
            boolean center = base + k == selected;
            paint.setTextSize(center ? textSize : textSize * 0.85f);
            paint.setColor(center ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0xAA, 0xAA, 0xAA));
            // ascent is negative, so subtracting half of descent plus ascent centres the glyphs on
            // y instead of sitting them on the baseline.
            canvas.drawText(dataList.get(wrap(base + k)), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dataList.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running settle, so the finger takes over from wherever
                // offset was left.
                if (settleAnimator != null) settleAnimator.cancel();
                lastY = event.getY();
                // Keeps the parent from taking over the gesture once the wheel has its down event.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up lowers y and raises offset, bringing later items into the
                // middle.
                offset += lastY - event.getY();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return true;
        }
    }

    private void settle() {
        // The listener hears the wrapped target at once, before the 150 ms animation ends, and on
        // every release, even a tap that leaves the row unchanged. offset keeps growing past the
        // list size; wrap maps it back when drawing.
        final int target = Math.round(offset / itemHeight);
        settleAnimator = ValueAnimator.ofFloat(offset, target * itemHeight);
        settleAnimator.setDuration(150);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        settleAnimator.start();
        if (listener != null) {
            listener.onSelect(wrap(target));
        }
    }
}
