/*
 * Holds a width and height as public floats, set from whole numbers and read back rounded to the
 * nearest integer; equality and hashing compare the exact float values.
 */
package com.nornera.android.models;

/**
 * A mutable width and height.
 */
public class Size
{
    public float width;
    public float height;

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        // Math.round on a float, so 2.5 reads as 3.
        return Math.round(width);
    }

    public int getHeight()
    {
        return Math.round(height);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode()
    {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }
}
