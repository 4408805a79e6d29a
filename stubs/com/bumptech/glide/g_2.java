// Glide 3 (glide 3.7.0, served) under its obfuscated name: Glide.with(..) and its request builder, handed on to Glide.
package com.bumptech.glide;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bumptech.glide.d.d.a.d_2;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class g_2 {

    public static Manager a(Activity activity) {
        return new Manager(Glide.with(activity));
    }

    public static Manager a(FragmentActivity activity) {
        return new Manager(Glide.with(activity));
    }

    public static Manager a(Fragment fragment) {
        return new Manager(Glide.with(fragment));
    }

    public static Manager b(Context context) {
        return new Manager(Glide.with(context));
    }

    /** RequestManager: a(..) = load, b() = pauseRequests. */
    public static class Manager {
        private final RequestManager manager;

        Manager(RequestManager manager) {
            this.manager = manager;
        }

        public Builder a(String url) {
            return new Builder(manager.load(url));
        }

        public Builder a(Integer resourceId) {
            return new Builder(manager.load(resourceId));
        }

        public void b() {
            manager.pauseRequests();
        }
    }

    /** DrawableTypeRequest: a(int) = placeholder, b(int) = error, a(int, int) = override,
     *  a(DiskCacheStrategy), a(d_2...) = transform, j() = asGif, a(ImageView) = into. */
    public static class Builder {
        private final DrawableTypeRequest<?> drawable;
        private GenericRequestBuilder<?, ?, ?, ?> request;

        Builder(DrawableTypeRequest<?> drawable) {
            this.drawable = drawable;
            this.request = drawable;
        }

        public Builder a(int resourceId) {
            request.placeholder(resourceId);
            return this;
        }

        public Builder b(int resourceId) {
            request.error(resourceId);
            return this;
        }

        public Builder a(int width, int height) {
            request.override(width, height);
            return this;
        }

        public Builder a(DiskCacheStrategy strategy) {
            request.diskCacheStrategy(strategy);
            return this;
        }

        public Builder a(d_2... transformations) {
            drawable.transform(transformations);
            return this;
        }

        public Builder j() {
            request = drawable.asGif();
            return this;
        }

        public void a(ImageView view) {
            request.into(view);
        }
    }
}
