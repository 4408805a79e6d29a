// Stand-in for Fresco's drawee (not served in a usable form): an ImageView that loads its URI through Glide 3.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;

public class SimpleDraweeView extends ImageView {

    private final GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchy(this);
    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }

    @Override
    public void setImageURI(Uri uri) {
        // This stub plays an animated image from setImageURI, while Fresco's default controller
        // leaves animations stopped unless autoPlayAnimations is set on a controller.
        load(uri, true);
    }

    public void setController(DraweeController controller) {
        if (controller instanceof AbstractDraweeController) {
            load(((AbstractDraweeController) controller).uri, ((AbstractDraweeController) controller).autoPlayAnimations);
        }
    }

    /** Used by the hierarchy to show its placeholder while no image is there. */
    public void showPlaceholder(int resourceId) {
        super.setImageResource(resourceId);
    }

    private void load(Uri uri, boolean autoPlayAnimations) {
        hierarchy.setHasImage(false);
        if (uri == null) {
            return;
        }
        DrawableRequestBuilder<Uri> request = Glide.with(getContext()).load(uri);
        GenericRequestBuilder<Uri, ?, ?, ?> builder = autoPlayAnimations ? request : Glide.with(getContext()).load(uri).asBitmap();
        if (hierarchy.getPlaceholderResId() != 0) {
            builder.placeholder(hierarchy.getPlaceholderResId());
        }
        builder.listener(new Loaded()).into(this);
    }

    @SuppressWarnings("rawtypes")
    private class Loaded implements RequestListener {
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            hierarchy.setHasImage(true);
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RoundingParams rounding = hierarchy.getRoundingParams();
        if (rounding == null) {
            super.onDraw(canvas);
            return;
        }
        float inset = rounding.borderWidth / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // On a view that is not square, roundAsCircle gives a pill shape over the full width and
        // height here (200×100 px: radius 50), where Fresco draws a centred circle.
        float radius = rounding.roundAsCircle ? Math.min(getWidth(), getHeight()) / 2f : rounding.cornerRadius;
        clip.reset();
        clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
        if (rounding.borderWidth > 0) {
            borderPaint.setColor(rounding.borderColor);
            borderPaint.setStrokeWidth(rounding.borderWidth);
            canvas.drawPath(clip, borderPaint);
        }
    }
}
