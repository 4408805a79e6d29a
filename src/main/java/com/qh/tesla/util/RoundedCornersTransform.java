/*
 * Redraws a bitmap for Glide with rounded corners whose radius is given in dp. The source is
 * painted through a clamped BitmapShader onto an ARGB_8888 bitmap of the same size.
 */
package com.qh.tesla.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedCornersTransform extends com.bumptech.glide.d.d.a.d_2 {

    /**
     * The field is static, so each new instance overwrites the radius used by every instance.
     */
    private static float radius;
    public RoundedCornersTransform(Context context, int corner) {
        super(context);
        // Converts dp to pixels with the system display density. For example, corner 8 at density
        // 2.0 gives 16 px.
        radius = Resources.getSystem().getDisplayMetrics().density * corner;
    }

    @Override
    protected Bitmap a(com.bumptech.glide.d.b.a.c_2 pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundBitmap(pool, toTransform);
    }

    @Override
    public String a() {
        // The string changes with the rounded radius, so transforms with different radii give
        // distinct strings.
        return getClass().getName() + Math.round(radius);
    }

    private static Bitmap roundBitmap(com.bumptech.glide.d.b.a.c_2 pool, Bitmap source) {
        if (source == null) return null;

        // If pool.a gives null, a new bitmap of the source's size is allocated. outWidth and
        // outHeight are not used.
        Bitmap result = pool.a(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return result;
    }

}
