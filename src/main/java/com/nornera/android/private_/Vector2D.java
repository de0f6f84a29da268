/*
 * Holds a mutable pair of doubles, made with the constructor or borrowed from a shared static pool
 * through obtain and returned with recycle. The arithmetic methods change this vector and return
 * it, so calls chain, e.g. a.subtract(b).divide(2); copy gives a separate vector made outside the
 * pool.
 */
package com.nornera.android.private_;

/**
 * A mutable 2-D vector; the changing operations work in place and return this vector.
 */
public class Vector2D
{
    private static final RecyclingPool<Vector2D> pool = new RecyclingPool<Vector2D>(new PoolItemFactory()
    {
        @Override
        public Object newItem()
        {
            // Pool items start at (0, 0); obtain overwrites both coordinates, so a reused vector
            // carries no old values.
            return new Vector2D(0, 0);
        }
    }, 50);

    private double x;
    private double y;

    public Vector2D(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * A vector from the pool; {@link #recycle()} gives it back.
     */
    public static Vector2D obtain(double x, double y)
    {
        // The pool is static, so every caller of obtain draws from the same one.
        Vector2D vector = pool.acquire();
        vector.x = x;
        vector.y = y;
        return vector;
    }

    public void recycle()
    {
        pool.release(this);
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public void setY(double y)
    {
        this.y = y;
    }

    /**
     * Rotates counter-clockwise by the given angle in radians.
     */
    public void rotate(double angle)
    {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // The new x waits in a temporary because the update of y still needs the old x: rotating
        // (1, 0) by π/2 gives (0, 1).
        double rotatedX = x * cos - y * sin;
        y = x * sin + y * cos;
        x = rotatedX;
    }

    public Vector2D multiply(double factor)
    {
        x *= factor;
        y *= factor;
        return this;
    }

    public Vector2D divide(double divisor)
    {
        x /= divisor;
        y /= divisor;
        return this;
    }

    public Vector2D subtract(Vector2D other)
    {
        x -= other.x;
        y -= other.y;
        return this;
    }

    public double length()
    {
        return Math.hypot(x, y);
    }

    public Vector2D copy()
    {
        return new Vector2D(x, y);
    }
}
