// Stand-in for the Google Mobile Ads SDK's AdSize, which no registry here serves: the size of a
// banner in dp, as the SDK hands it to a mediation custom event.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdSize, only SMART_BANNER is predefined here.
 */
public final class AdSize {
    /** The banner as wide as the screen (-1) with the height that fits it (-2). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AdSize && ((AdSize) other).width == width && ((AdSize) other).height == height;
    }

    @Override
    public String toString() {
        return this == SMART_BANNER ? "smart_banner" : width + "x" + height;
    }
}
