// Stand-in for Fresco's drawee (not served in a usable form): RoundingParams, under its obfuscated name.
package com.facebook.drawee.e;

public class e_2 {
    public float cornerRadius;
    public boolean roundAsCircle;
    public int borderColor;
    public float borderWidth;

    /** fromCornersRadius */
    public static e_2 b(float radius) {
        e_2 params = new e_2();
        params.cornerRadius = radius;
        return params;
    }

    /** setRoundAsCircle */
    public e_2 a(boolean roundAsCircle) {
        this.roundAsCircle = roundAsCircle;
        return this;
    }

    /** setBorderColor */
    public e_2 a(int color) {
        this.borderColor = color;
        return this;
    }

    /** setBorderWidth */
    public e_2 a(float width) {
        this.borderWidth = width;
        return this;
    }
}
