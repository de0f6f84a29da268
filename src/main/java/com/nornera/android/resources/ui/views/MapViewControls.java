package com.nornera.android.resources.ui.views;

/**
 * A child of InteractiveView that handles the map's zoom itself.
 */
public interface MapViewControls
{
    boolean isZoomable();

    /**
     * @return false when the view should still be scaled with the map
     */
    boolean setZoom(float totalScale);

    boolean isPannable();

    boolean isRotatable();
}
