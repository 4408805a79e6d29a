// Stand-in for Fresco's drawee (not served in a usable form): what a SimpleDraweeView is told to show.
package com.facebook.drawee.interfaces;

public interface DraweeController {
}
