package com.nornera.android.private_;

/**
 * 3x3 row-major matrices, kept in a pool.
 */
public final class MathUtils
{
    /**
     * Pooled 9-element arrays; every obtained matrix goes back through release.
     */
    private static final RecyclingPool<double[]> matrices = new RecyclingPool<double[]>(new PoolItemFactory()
    {
        @Override
        public Object newItem()
        {
            return new double[9];
        }
    }, 20);

    private MathUtils()
    {
    }

    static double[] obtainMatrix()
    {
        return matrices.acquire();
    }

    public static void release(double[] matrix)
    {
        matrices.release(matrix);
    }

    /**
     * The matrix whose columns are the three axes.
     */
    public static double[] matrixFromAxes(Vector3 x, Vector3 y, Vector3 z)
    {
        // The caller owns the result and releases it.
        double[] m = obtainMatrix();
        Vector3[] axes = {x, y, z};
        for (int column = 0; column < 3; column++)
        {
            // Axis c fills column c. Unit axes (1,0,0), (0,1,0) and (0,0,1) give the identity
            // matrix.
            m[column] = axes[column].getX();
            m[3 + column] = axes[column].getY();
            m[6 + column] = axes[column].getZ();
        }
        return m;
    }

    /**
     * The vector in the frame whose axes are the matrix's columns: its component along each column
     * (the transposed matrix times the vector).
     */
    public static Vector3 transform(double[] m, Vector3 v)
    {
        // Each result component is column c dotted with v, so the identity returns v unchanged.
        // For orthonormal axes this undoes the rotation the matrix applies.
        return Vector3.obtain(m[0] * v.getX() + m[3] * v.getY() + m[6] * v.getZ(),
                m[1] * v.getX() + m[4] * v.getY() + m[7] * v.getZ(),
                m[2] * v.getX() + m[5] * v.getY() + m[8] * v.getZ());
    }
}
