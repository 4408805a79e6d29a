/*
 * A ViewGroup whose horizontal scroll position is the swipe state: scrollX 0 is closed and scrollX
 * equal to the menu width is open, since the menu child is laid out just past the right edge. On
 * the first move that is clearly horizontal the row takes the gesture, cancels its children's
 * touch and drags scrollX within 0 to the menu width; release starts a Scroller that computeScroll
 * applies frame by frame. setEdit(true) turns off interception and dragging and snaps scrollX back
 * to 0.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A list row that swipes left to show a menu. The last child is the menu, laid out past the
 * right edge; the other children sit side by side in the width, a MATCH_PARENT one taking what
 * the others leave. Releasing past half the menu width opens the row, else it closes. In edit
 * mode the row stays closed and does not swipe.
 */
public class SwipeItemLayout extends ViewGroup {

    /**
     * Runs the 200 ms open and close animations; computeScroll reads it on every frame.
     */
    private final Scroller scroller;
    /**
     * Horizontal travel a finger must exceed before a drag starts, so taps and small jitters still
     * reach the children.
     */
    private final int touchSlop;
    /**
     * downX and downY mark where the gesture began, for the direction test; lastX is where the
     * last drag step was applied.
     */
    private float downX, downY, lastX;
    private boolean dragging;
    private boolean edit;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Entering edit mode stops any animation and jumps closed without animating; leaving it
     * changes nothing until the next swipe.
     */
    public void setEdit(boolean edit) {
        this.edit = edit;
        if (edit) {
            scroller.abortAnimation();
            scrollTo(0, 0);
        }
    }

    /**
     * Also true while partly open, during a drag or an animation.
     */
    public boolean isOpen() {
        return getScrollX() > 0;
    }

    public void close() {
        smoothScrollTo(0);
    }

    /**
     * A row with a single child has no menu and does not open.
     */
    private int menuWidth() {
        // Uses the menu's measured width, so it is only valid after a measure pass.
        return getChildCount() < 2 ? 0 : getChildAt(getChildCount() - 1).getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // -1 means no child is treated as the menu.
        int menu = getChildCount() < 2 ? -1 : getChildCount() - 1;
        int used = 0;
        int height = 0;
        View fill = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Only the first visible MATCH_PARENT child outside the menu is put off until the
            // others are measured; any later MATCH_PARENT child is measured like the rest.
            if (i != menu && child.getLayoutParams().width == LayoutParams.MATCH_PARENT && fill == null) {
                fill = child;
                continue;
            }
            // An UNSPECIFIED width gives each child its natural width. In a 1080 px row, a 120 px
            // icon beside a MATCH_PARENT text gives the text exactly 960 px; the menu is measured
            // here too but not counted in used.
            measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            if (i != menu) used += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        if (fill != null) {
            // Math.max keeps the width at 0 when the other children already exceed the row; the
            // height follows the fill child's own layout height.
            fill.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - used), MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, fill.getLayoutParams().height));
            height = Math.max(height, fill.getMeasuredHeight());
        }
        // An exact height from the parent wins; otherwise the row is as tall as its tallest child.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int menu = getChildCount() < 2 ? -1 : getChildCount() - 1;
        int x = 0;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Moves the menu's left edge to at least the row width, just past the right edge; if
            // the content is wider than the row, the menu follows the content instead.
            if (i == menu) x = Math.max(x, r - l);
            // Each child is centred vertically; one taller than the row gets a negative top.
            int top = (height - child.getMeasuredHeight()) / 2;
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In edit mode the row never intercepts, so children get every event.
        if (edit) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A down during an animation freezes the row where it is, so the finger catches it
                // mid-slide.
                if (!scroller.isFinished()) scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfHorizontal(ev);
                break;
            default:
                break;
        }
        // Returning true on a horizontal move takes the rest of the gesture; the child then
        // receives ACTION_CANCEL from the framework.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (edit) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Passing the down on keeps the row's own press and click handling, and returning
                // true keeps the following moves coming here.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDragIfHorizontal(ev)) {
                    // When the drag starts here, a copy of the event turned into ACTION_CANCEL
                    // clears the row's own pressed state so the swipe does not end as a click; the
                    // copy is recycled once used.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Moving left lowers x and raises scrollX. With a 300 px menu at scrollX 280,
                    // a 50 px move left gives 330, clamped to 300.
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                    lastX = ev.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // With a 300 px menu, release at 160 opens to 300 and release at 150 closes,
                    // since the test is strictly greater than half.
                    smoothScrollTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0);
                    return true;
                }
                break;
            default:
                break;
        }
        // Events not used by the drag go to the plain view handling, and the row always reports
        // them consumed.
        super.onTouchEvent(ev);
        return true;
    }

    private boolean startDragIfHorizontal(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // The move must exceed the slop and be more horizontal than vertical. Once it is, the
        // parent list is told not to intercept, so it stops scrolling for this gesture; lastX is
        // reset so the slop distance is not applied as a jump.
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            lastX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private void smoothScrollTo(int x) {
        // startScroll takes a start and a delta, not a target; invalidate triggers the draw that
        // calls computeScroll.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 200);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame advances the scroller, applies its position and asks for another frame, until
        // computeScrollOffset reports the animation finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }
}
