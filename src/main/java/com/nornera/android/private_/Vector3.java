package com.nornera.android.private_;

/**
 * A pooled 3-D vector. Operations leave their operands unchanged and return a new vector from the
 * pool, which the caller gives back with {@link #release()}.
 */
public class Vector3
{
    /**
     * Up to 100 idle vectors are held for reuse; every operation below takes its result from here.
     */
    private static final RecyclingPool<Vector3> pool = new RecyclingPool<Vector3>(new PoolItemFactory()
    {
        @Override
        public Object newItem()
        {
            return new Vector3();
        }
    }, 100);

    private double x;
    private double y;
    private double z;

    public static Vector3 obtain(double x, double y, double z)
    {
        // All three fields are overwritten, so a reused vector keeps nothing from its earlier use.
        Vector3 vector = pool.acquire();
        vector.x = x;
        vector.y = y;
        vector.z = z;
        return vector;
    }

    public void release()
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

    public double getZ()
    {
        return z;
    }

    private double dot(Vector3 other)
    {
        return x * other.x + y * other.y + z * other.z;
    }

    public double length()
    {
        return Math.sqrt(dot(this));
    }

    /**
     * The component of this vector along the other one; zero along a zero vector.
     */
    public Vector3 project(Vector3 onto)
    {
        double squared = onto.dot(onto);
        // Along a zero vector this would be 0/0, which is NaN; the guard gives a zero vector
        // instead.
        double factor = squared == 0 ? 0 : dot(onto) / squared;
        return obtain(onto.x * factor, onto.y * factor, onto.z * factor);
    }

    public Vector3 subtract(Vector3 other)
    {
        return obtain(x - other.x, y - other.y, z - other.z);
    }

    /**
     * The angle between the two vectors in radians; zero when either is a zero vector.
     */
    public double angleTo(Vector3 other)
    {
        double lengths = length() * other.length();
        // Rounding can push the cosine just past ±1, where acos returns NaN, so it is clamped
        // first.
        return lengths == 0 ? 0 : Math.acos(Math.max(-1, Math.min(1, dot(other) / lengths)));
    }

    public Vector3 cross(Vector3 other)
    {
        return obtain(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public Vector3 normalize()
    {
        double length = length();
        // A zero vector has no direction; it yields another zero vector rather than NaN
        // components.
        return length == 0 ? obtain(0, 0, 0) : obtain(x / length, y / length, z / length);
    }
}
