/*
 * A Button that darkens while touched. On its first touch it renders itself into a bitmap, darkens
 * each pixel and keeps the result. It then uses that bitmap as the background during down and move
 * events and restores the original background on any other action.
 */
package com.qh.tesla.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * 自定义按钮.
 */
public class XButton extends Button {

    /**
     * 暗色位图.
     */
    private Bitmap darkBitmap = null;

    /**
     * 正常背景.
     */
    private Drawable normalBackground = null;

    public XButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


    }

    public XButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XButton(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The background seen at the first touch is the one restored later.
        if (normalBackground == null) {
            normalBackground = getBackground();
        }
        // The bitmap is built once, at the size the button has at its first touch; the button must
        // already have a non-zero width and height.
        if (darkBitmap == null) {
            int width = getWidth();
            int height = getHeight();

            Bitmap b1 = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b1);

            layout(getLeft(), getTop(), getRight(), getBottom());

            draw(c);

            int[] pix = new int[width * height];
            b1.getPixels(pix, 0, width, 0, 0, width, height);

            for (int i = 0; i != pix.length; i++) {
                pix[i] = darken(pix[i]);
            }

            darkBitmap = Bitmap.createBitmap(pix, width, height,
                    Bitmap.Config.ARGB_8888);

            // setWidth and setHeight fix the button at the captured size in pixels.
            setWidth(width);
            setHeight(height);
        }
        final int action = event.getAction();

        // Down and move show the dark bitmap; up, cancel and every other action restore the normal
        // background.
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_MOVE) {
            setPressed(true);

            BitmapDrawable drawable = new BitmapDrawable(darkBitmap);
            setBackgroundDrawable(drawable);
        } else {
            setBackgroundDrawable(normalBackground);
        }

        return super.onTouchEvent(event);
    }

    private int darken(int c) {
        int delta = 50;//亮度因子
        // Each channel is halved and then raised by 50: 200 becomes 150, 0 becomes 50, and 255
        // becomes 177. Alpha is kept.
        int red = clamp(Color.red(c) * 0.5f + delta);
        int green = clamp(Color.green(c) * 0.5f + delta);
        int blue = clamp(Color.blue(c) * 0.5f + delta);
        return Color.alpha(c) << 24 | red << 16 | green << 8 | blue;//生成后返回
    }

    private int clamp(float c) {
        int r = (int) c;
        return (r > 255) ? 255 : r;
    }
}
