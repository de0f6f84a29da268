package com.nornera.android.private_;

/**
 * Compute the running average of a set of double values.
 */
public class RunningAverage
{
    private double sum;
    private int count;

    RunningAverage()
    {
        reset();
    }

    /**
     * Retrieve a new instance either from the pool or create a new one
     */
    public static RunningAverage obtain()
    {
        RunningAverage v = RunningAveragePool.getPool().acquire();
        // A pooled instance may still hold old totals, so it is reset before reuse.
        v.reset();
        return v;
    }

    /**
     * Return this instance to the object pool
     */
    public void recycle()
    {
        RunningAveragePool.getPool().release(this);
    }

    public void addValue(double v)
    {
        sum += v;
        count += 1;
    }

    /**
     * Sums and counts are added, so the result is the average over both sets. For example, {2, 4}
     * merged with {6} gives 12 / 3 = 4.
     */
    public void merge(RunningAverage other)
    {
        sum += other.sum;
        count += other.count;
    }

    public void reset()
    {
        sum = 0.0d;
        count = 0;
    }

    public double average()
    {
        // WARNING:
        // Calling this method on an empty sample returns NaN.
        return sum / count;
    }
}
