package com.nornera.android.private_;

/**
 * One step that the motion sensor detected.
 */
public class MotionUpdate
{
    private final Vector2D displacement;

    public MotionUpdate(Vector2D displacement)
    {
        // The vector is kept as given and handed on to the receiver.
        this.displacement = displacement;
    }

    /**
     * The step in metres, x to the east and y to the north; a pooled vector that the receiver
     * recycles.
     */
    public Vector2D getDisplacement()
    {
        return displacement;
    }
}
