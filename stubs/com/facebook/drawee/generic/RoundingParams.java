// Stand-in for Fresco's drawee (not served in a usable form): RoundingParams.
package com.facebook.drawee.generic;

public class RoundingParams {
    public float cornerRadius;
    public boolean roundAsCircle;
    public int borderColor;
    public float borderWidth;

    public static RoundingParams fromCornersRadius(float radius) {
        RoundingParams params = new RoundingParams();
        params.cornerRadius = radius;
        return params;
    }

    public RoundingParams setRoundAsCircle(boolean roundAsCircle) {
        this.roundAsCircle = roundAsCircle;
        return this;
    }

    public RoundingParams setBorderColor(int color) {
        this.borderColor = color;
        return this;
    }

    /**
     * A negative width is stored as given in this stub, whereas Fresco's setBorderWidth rejects it
     * with an IllegalArgumentException.
     */
    public RoundingParams setBorderWidth(float width) {
        this.borderWidth = width;
        return this;
    }
}
