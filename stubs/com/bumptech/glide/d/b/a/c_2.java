// Glide 3 BitmapPool (served) under its obfuscated name: a(..) = get.
package com.bumptech.glide.d.b.a;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public class c_2 {
    private final BitmapPool pool;

    public c_2(BitmapPool pool) {
        this.pool = pool;
    }

    public Bitmap a(int width, int height, Bitmap.Config config) {
        return pool.get(width, height, config);
    }
}
