package com.nornera.android.private_;

/**
 * A child of InteractiveView that is anchored at a point of the map: the point is moved with the
 * map, less the offsets, and the child is scaled with the map when scalable.
 */
public interface MapInteractionListener
{
    float getXOnMap();

    float getYOnMap();

    /**
     * Subtracted from the mapped point to place the child.
     */
    float getXOffset();

    float getYOffset();

    boolean isScalable();
}
