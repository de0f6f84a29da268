package com.nornera.android.private_;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dead reckoning from the device's sensors: the SensorCollector's samples feed the
 * OrientationTracker, which gives the heading, and the AccelerationFilter, whose peaks are steps.
 * Each step goes to the listeners as a displacement along the heading averaged over the step.
 */
public class MotionSensor implements SensorSampleListener
{
    private static final String TAG = LogTagUtils.getTag(MotionSensor.class);

    /**
     * Metres per step.
     */
    private static final double STEP_LENGTH = 0.7;

    /**
     * How far above gravity, in m/s², a peak of the acceleration's magnitude must reach to count as
     * a step.
     */
    private static final double STEP_THRESHOLD = 1.5;

    /**
     * Seconds that must pass between two steps.
     */
    private static final double MIN_STEP_INTERVAL = 0.25;

    private final SensorCollector collector;
    private final OrientationTracker orientation = new OrientationTracker();
    private final AccelerationFilter acceleration = new AccelerationFilter();
    /**
     * Running means of the forward direction's east and north components since the last step.
     */
    private final RunningAverage east = RunningAverage.obtain();
    private final RunningAverage north = RunningAverage.obtain();
    /**
     * Copy-on-write, so listeners may be added or removed while a step is being delivered.
     */
    private final List<SensorDataListener> listeners = new CopyOnWriteArrayList<SensorDataListener>();
    private volatile boolean running;
    /**
     * Volatile so readers on other threads see the latest heading.
     */
    private volatile double heading;
    private boolean rising;
    private double lastStepTime;

    public MotionSensor(Context context)
    {
        collector = new SensorCollector(context, this);
    }

    /**
     * Starts the sensors; the position gives the magnetic declination.
     */
    public void start(double latitude, double longitude, double altitude)
    {
        // Set before the collector starts, so the first headings already use the declination.
        orientation.setLocation(latitude, longitude, altitude);
        running = true;
        collector.start();
    }

    public void stop()
    {
        running = false;
        collector.stop();
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * The direction the device points to, in radians clockwise from true north.
     */
    public double getHeading()
    {
        return heading;
    }

    public void addListener(SensorDataListener listener)
    {
        // Adding a listener twice has no effect.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(SensorDataListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void onSensorSample(SensorSample sample)
    {
        orientation.onSensorEvent(sample);
        if (sample.getSensorType() == Sensor.TYPE_ACCELEROMETER && orientation.isInitialized())
        {
            // The device's y axis, toward the top edge of the screen.
            Vector3 forward = Vector3.obtain(0, 1, 0);
            Vector3 world = orientation.getCorrectedVector(forward);
            // atan2(east, north) measures clockwise from north: a forward direction of (1, 0)
            // gives π/2.
            heading = Math.atan2(world.getX(), world.getY());
            east.addValue(world.getX());
            north.addValue(world.getY());
            // Both vectors go back to the pool once read.
            forward.release();
            world.release();
            onAcceleration(sample);
        }
        // Every sample is recycled, whether it is from the accelerometer or not.
        sample.recycle();
    }

    /**
     * A step is a peak of the smoothed acceleration's magnitude.
     */
    private void onAcceleration(SensorSample sample)
    {
        // Seconds to milliseconds.
        acceleration.update(sample.getX(), sample.getY(), sample.getZ(), (long) (sample.getTimestamp() * 1000));
        double change = AccelerationFilter.getMagnitudeChange();
        // The previous sample's magnitude: the current magnitude less its change.
        double peak = acceleration.getMagnitude() - change;
        // Rising before and falling now marks a peak at the previous sample. With gravity at 9.81
        // the peak must exceed about 11.31 m/s², and more than 0.25 s must have passed since the
        // last step.
        if (rising && change < 0 && peak > SensorManager.GRAVITY_EARTH + STEP_THRESHOLD
                && sample.getTimestamp() - lastStepTime > MIN_STEP_INTERVAL)
        {
            lastStepTime = sample.getTimestamp();
            // The mean direction is scaled to STEP_LENGTH. For example, (0.3, 0.4) has length 0.5
            // and becomes (0.42, 0.56).
            double length = Math.hypot(east.average(), north.average());
            for (SensorDataListener listener : listeners)
            {
                // Each listener gets its own vector, because receivers recycle it.
                listener.onSensorData(new MotionUpdate(Vector2D.obtain(east.average(), north.average())
                        .multiply(STEP_LENGTH / length)));
            }
            // The averages restart, so the next step uses only its own samples.
            east.reset();
            north.reset();
        }
        // A change of zero counts as not rising.
        rising = change > 0;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        // A failure in sampling marks the sensor as not running.
        running = false;
        ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.LOCATION);
    }
}
