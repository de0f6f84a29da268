package com.nornera.android.private_;

/**
 * A view's content rectangle in map units, which InteractiveView centres and fits.
 */
public interface MapGeometry
{
    /**
     * Sizes are in map units and meaningful only when hasRealDimens is true.
     */
    float getRealWidth();

    float getRealHeight();

    float getRealX();

    float getRealY();

    /**
     * @return whether the real width and height are known, so the content can be fitted to the view
     */
    boolean hasRealDimens();

    /**
     * @return whether the content sets the minimum zoom, when it is the centre view
     */
    boolean limitsMinScale();
}
