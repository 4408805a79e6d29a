// Stand-in for Fresco's drawee (not served in a usable form): Fresco and its controller builder under obfuscated names.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.b.a_2;

public final class c_2 {
    private c_2() {
    }

    /** Fresco.newDraweeControllerBuilder() */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder extends PipelineDraweeControllerBuilder {
        /** setUri */
        public Builder a(Uri uri) {
            setUri(uri);
            return this;
        }

        /** setAutoPlayAnimations */
        public Builder a(boolean autoPlayAnimations) {
            setAutoPlayAnimations(autoPlayAnimations);
            return this;
        }

        /** build */
        public a_2 i() {
            return build();
        }
    }
}
