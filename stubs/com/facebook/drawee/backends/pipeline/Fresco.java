// Stand-in for Fresco's drawee (not served in a usable form): images load through Glide, so nothing to set up.
package com.facebook.drawee.backends.pipeline;

public class Fresco {
    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
