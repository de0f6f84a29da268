package com.nornera.android.private_;

/**
 * A displacement in map units, which a particle takes scaled by {@link #setScale(double)} and turned
 * by {@link #setRotation(double)}.
 */
public class Motion
{
    private final Vector2D displacement;
    private double scale = 1;
    private double rotation;

    public Motion(Vector2D displacement)
    {
        this.displacement = displacement;
    }

    public Motion copy()
    {
        // The copy shares the displacement vector. getOffset only reads it, so neither motion
        // changes it.
        Motion copy = new Motion(displacement);
        copy.scale = scale;
        copy.rotation = rotation;
        return copy;
    }

    public void setScale(double scale)
    {
        this.scale = scale;
    }

    public void setRotation(double rotation)
    {
        this.rotation = rotation;
    }

    /**
     * The displacement after the rotation and scale; a new vector.
     */
    Vector2D getOffset()
    {
        // Copied first so the stored displacement stays the same across calls.
        Vector2D offset = displacement.copy();
        // Rotation comes before the scale.
        offset.rotate(rotation);
        return offset.multiply(scale);
    }
}
