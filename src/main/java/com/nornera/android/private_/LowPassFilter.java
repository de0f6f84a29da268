package com.nornera.android.private_;

/**
 * Smooths a stream of 3-D readings exponentially with the given time constant in seconds.
 */
public class LowPassFilter
{
    private final double timeConstant;
    private boolean hasValue;
    private double x;
    private double y;
    private double z;
    private double timestamp;

    public LowPassFilter(double timeConstant)
    {
        this.timeConstant = timeConstant;
    }

    /**
     * Takes the reading's values; the caller keeps the vector.
     *
     * @param timestamp the reading's time in seconds
     */
    public void add(Vector3 reading, double timestamp)
    {
        // The first reading is taken as it is.
        double weight = 1;
        if (hasValue)
        {
            // A timestamp earlier than the last one counts as no elapsed time, which gives weight
            // 0.
            double elapsed = Math.max(0, timestamp - this.timestamp);
            // The weight grows with the elapsed time. With a 0.5 s constant, 0.5 s elapsed gives
            // 0.5 and 1.5 s gives 0.75.
            weight = elapsed / (timeConstant + elapsed);
        }
        x += weight * (reading.getX() - x);
        y += weight * (reading.getY() - y);
        z += weight * (reading.getZ() - z);
        this.timestamp = timestamp;
        hasValue = true;
    }

    public Vector3 getValue()
    {
        // A vector from Vector3.obtain, which the caller releases.
        return Vector3.obtain(x, y, z);
    }
}
