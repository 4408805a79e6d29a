// Stand-in for Fresco's drawee (not served in a usable form): the built controller, under its obfuscated name.
package com.facebook.drawee.b;

import android.net.Uri;

import com.facebook.drawee.interfaces.DraweeController;

public class a_2 implements DraweeController {
    public final Uri uri;
    public final boolean autoPlayAnimations;

    public a_2(Uri uri, boolean autoPlayAnimations) {
        this.uri = uri;
        this.autoPlayAnimations = autoPlayAnimations;
    }
}
