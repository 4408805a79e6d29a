// Glide 3 BitmapTransformation (served) under its obfuscated name; without a context it uses a pool that keeps nothing.
package com.bumptech.glide.d.d.a;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.d.b.a.c_2;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public abstract class d_2 extends BitmapTransformation {

    public d_2(Context context) {
        super(context == null ? new BitmapPoolAdapter() : Glide.get(context).getBitmapPool());
    }

    protected abstract Bitmap a(c_2 pool, Bitmap toTransform, int outWidth, int outHeight);

    public abstract String a();

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return a(new c_2(pool), toTransform, outWidth, outHeight);
    }

    @Override
    public String getId() {
        return a();
    }
}
