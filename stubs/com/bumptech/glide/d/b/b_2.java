// Glide 3 DiskCacheStrategy (served) under its obfuscated name.
package com.bumptech.glide.d.b;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public final class b_2 {
    public static final DiskCacheStrategy SOURCE = DiskCacheStrategy.SOURCE;

    private b_2() {
    }
}
