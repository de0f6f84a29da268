package com.nornera.android.private_;

/**
 * A pooled unit quaternion (w, x, y, z) for rotations; products are Hamilton products, so the
 * matrix of a.multiply(b) is the matrix of a times the matrix of b. Operations return a new
 * quaternion from the pool, which the caller gives back with {@link #release()}.
 */
public class Quaternion
{
    /**
     * Keeps up to 50 released quaternions; more are left to the garbage collector.
     */
    private static final RecyclingPool<Quaternion> pool = new RecyclingPool<Quaternion>(new PoolItemFactory()
    {
        @Override
        public Object newItem()
        {
            return new Quaternion();
        }
    }, 50);

    private double w;
    private double x;
    private double y;
    private double z;

    /**
     * Pooled objects keep old values, so all four fields are set here.
     */
    private static Quaternion obtain(double w, double x, double y, double z)
    {
        Quaternion quaternion = pool.acquire();
        quaternion.w = w;
        quaternion.x = x;
        quaternion.y = y;
        quaternion.z = z;
        return quaternion;
    }

    public static Quaternion identity()
    {
        return obtain(1, 0, 0, 0);
    }

    /**
     * The rotation by the vector's length in radians about its direction.
     */
    public static Quaternion fromRotation(double x, double y, double z)
    {
        double angle = Math.sqrt(x * x + y * y + z * z);
        // A zero vector has no axis, so it gives the identity instead of dividing by zero.
        return angle == 0 ? identity() : fromAxis(x / angle, y / angle, z / angle, angle);
    }

    public static Quaternion fromAxisAngle(Vector3 axis, double angle)
    {
        double length = axis.length();
        // A zero axis gives the identity whatever the angle.
        return length == 0 ? identity() : fromAxis(axis.getX() / length, axis.getY() / length, axis.getZ() / length, angle);
    }

    /**
     * The axis must be unit length for the result to be a unit quaternion.
     */
    private static Quaternion fromAxis(double x, double y, double z, double angle)
    {
        double sin = Math.sin(angle / 2);
        return obtain(Math.cos(angle / 2), x * sin, y * sin, z * sin);
    }

    /**
     * The rotation of a 3x3 row-major rotation matrix.
     */
    public static Quaternion fromMatrix(double[] m)
    {
        // Each branch divides by the largest of 4w², 4x², 4y² and 4z², so s is never near zero.
        // For example, the identity matrix has trace 3, so s = 4 and w = 1.
        double trace = m[0] + m[4] + m[8];
        if (trace > 0)
        {
            double s = Math.sqrt(trace + 1) * 2;
            return obtain(s / 4, (m[7] - m[5]) / s, (m[2] - m[6]) / s, (m[3] - m[1]) / s);
        }
        else if (m[0] > m[4] && m[0] > m[8])
        {
            double s = Math.sqrt(1 + m[0] - m[4] - m[8]) * 2;
            return obtain((m[7] - m[5]) / s, s / 4, (m[1] + m[3]) / s, (m[2] + m[6]) / s);
        }
        else if (m[4] > m[8])
        {
            double s = Math.sqrt(1 + m[4] - m[0] - m[8]) * 2;
            return obtain((m[2] - m[6]) / s, (m[1] + m[3]) / s, s / 4, (m[5] + m[7]) / s);
        }
        double s = Math.sqrt(1 + m[8] - m[0] - m[4]) * 2;
        return obtain((m[3] - m[1]) / s, (m[2] + m[6]) / s, (m[5] + m[7]) / s, s / 4);
    }

    /**
     * The conjugate is the inverse only because the quaternion is kept at unit length.
     */
    public Quaternion inverse()
    {
        return obtain(w, -x, -y, -z);
    }

    public Quaternion multiply(Quaternion q)
    {
        // This is the Hamilton product, so this rotation is applied after q.
        return obtain(w * q.w - x * q.x - y * q.y - z * q.z,
                w * q.x + x * q.w + y * q.z - z * q.y,
                w * q.y - x * q.z + y * q.w + z * q.x,
                w * q.z + x * q.y - y * q.x + z * q.w);
    }

    /**
     * The same rotation axis with the angle multiplied by the factor.
     */
    public Quaternion scale(double factor)
    {
        // Rounding can push w just past ±1, and acos of that is NaN, so w is clamped first.
        double angle = 2 * Math.acos(Math.max(-1, Math.min(1, w)));
        double sin = Math.sin(angle / 2);
        // A zero angle has no axis to keep, so any factor gives the identity.
        if (sin == 0)
        {
            return identity();
        }
        // For example, a 90° turn about z with factor 0.5 gives 45° about z.
        return fromAxis(x / sin, y / sin, z / sin, angle * factor);
    }

    public Quaternion copy()
    {
        return obtain(w, x, y, z);
    }

    /**
     * Do not use this quaternion after releasing it, and release it only once, or the pool hands
     * it out twice.
     */
    public void release()
    {
        pool.release(this);
    }

    /**
     * The third column of the rotation matrix: where the rotation takes the z axis.
     */
    public Vector3 getZAxis()
    {
        return Vector3.obtain(2 * (x * z + w * y), 2 * (y * z - w * x), 1 - 2 * (x * x + y * y));
    }

    /**
     * The second column of the rotation matrix: where the rotation takes the y axis.
     */
    public Vector3 getYAxis()
    {
        return Vector3.obtain(2 * (x * y - w * z), 1 - 2 * (x * x + z * z), 2 * (y * z + w * x));
    }

    /**
     * The 3x3 row-major rotation matrix; give it back with {@link MathUtils#release(double[])}.
     */
    public double[] toMatrix()
    {
        // The array comes from a pool, so every element is written here.
        double[] m = MathUtils.obtainMatrix();
        m[0] = 1 - 2 * (y * y + z * z);
        m[1] = 2 * (x * y - w * z);
        m[2] = 2 * (x * z + w * y);
        m[3] = 2 * (x * y + w * z);
        m[4] = 1 - 2 * (x * x + z * z);
        m[5] = 2 * (y * z - w * x);
        m[6] = 2 * (x * z - w * y);
        m[7] = 2 * (y * z + w * x);
        m[8] = 1 - 2 * (x * x + y * y);
        return m;
    }
}
