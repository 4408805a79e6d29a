// Stand-in for Fresco's drawee (not served in a usable form): the built controller (a plain class here, not abstract).
package com.facebook.drawee.controller;

import android.net.Uri;

import com.facebook.drawee.interfaces.DraweeController;

public class AbstractDraweeController implements DraweeController {
    public final Uri uri;
    public final boolean autoPlayAnimations;

    public AbstractDraweeController(Uri uri, boolean autoPlayAnimations) {
        this.uri = uri;
        this.autoPlayAnimations = autoPlayAnimations;
    }
}
