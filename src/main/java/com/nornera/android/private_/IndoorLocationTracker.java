package com.nornera.android.private_;

import android.content.Context;
import android.os.SystemClock;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.LocationResult;

import java.util.concurrent.TimeUnit;

/**
 * Runs a background loop that fades a pending position offset toward the latest raw location and
 * publishes the estimate. Fields are shared between the loop thread and callers without
 * synchronization.
 */
public class IndoorLocationTracker implements Thread.UncaughtExceptionHandler
{

    private static final String TAG = LogTagUtils.getTag(IndoorLocationTracker.class);

    /**
     * Maximum time (in milliseconds) between consecutive IL locations which this tracker considers valid.
     */
    private static final long LOCATION_TIMEOUT = TimeUnit.MINUTES.toMillis(3);

    private Thread trackingThread;
    private final LocationController listener;
    private final ParticleFilterHandler positionFilter;
    private final LocationData currentPosition;
    private Vector2D offset;
    private LocationResult lastLocation;
    private MapConfig mapConfig;

    /**
     * Retail id of the last location update.
     */
    private String lastRetailId;

    /**
     * Number of consecutive unreliable updates from a different floor.
     */
    private int stableCount;

    /**
     * Tells whether {@link #trackingThread} is active.
     */
    private boolean running;

    /**
     * Tells whether the filtered motion should be applied.
     */
    private boolean active;

    /**
     * Tells whether {@link #trackingThread} should stop.
     */
    private boolean stopRequested;

    /**
     * Power mode that defines how long the tracking loop sleeps between iterations.
     */
    private PowerMode powerMode;

    /**
     * Maximum length of the offset correction applied in a single step.
     */
    private double maxOffset;

    /**
     * Last offset update time.
     */
    private long lastUpdateTime;

    public IndoorLocationTracker(Context context, MapConfig map, LocationController listener)
    {
        this.mapConfig = map;
        this.positionFilter = new ParticleFilterHandler(map, context, this);
        this.currentPosition = new LocationData(0f, 0f, 0, 0d, 0d); // preallocate
        this.offset = new Vector2D(0, 0);
        this.stableCount = 0;
        this.running = false;
        this.active = false;
        this.stopRequested = false;
        this.listener = listener;
        this.powerMode = PowerMode.POWER_SAVING;
    }

    /**
     * Decides whether a given location result must replace the current position instead of being tracked.
     */
    private boolean isSignificantChange(LocationResult location)
    {
        // Count consecutive unreliable locations that point to a different floor
        boolean unreliableLocation = (location.getFloorPrecision() > 50.0);
        // Floors are compared as ints; a mismatch only adds to the streak when the floor precision
        // is above 50.
        boolean sameFloor = (currentPosition.getFloor() == location.getFloor());

        if (unreliableLocation && !sameFloor)
        {
            stableCount++;
        } else
        {
            // Any reliable location, or one on the current floor, resets the streak, so a single
            // unreliable off-floor reading already forces a reload.
            stableCount = 0;
        }

        // A floor mismatch, reliable or not, a first location or a different retail counts as a
        // significant change
        return (
                (stableCount > 0) ||
                        (!unreliableLocation && !sameFloor) ||
                        (lastRetailId == null) ||
                        (!location.getRetailId().equals(lastRetailId))
        );
    }

    /**
     * Returns the time interval the tracker loop should sleep before it proceeds to the next position update.
     */
    private long getSleepInterval()
    {
        // Every mode but FINE sleeps 60 s; FINE polls every 100 ms. A null mode also gets the 60 s
        // default.
        long interval = 60000L;
        if (this.powerMode != null)
        {
            switch (powerMode)
            {
                case FINE:
                    interval = 100;
                    break;
            }
        }
        return interval;
    }

    private void publishLocation()
    {
        // Fill in the estimated position and notify the listener
        if (lastLocation != null)
        {
            lastLocation.fillFrom(currentPosition);
            // The same LocationResult instance is overwritten with the tracked position and sent
            // again on every loop pass.
            listener.onMotionUpdate(lastLocation, mapConfig);
        }
    }

    /**
     * Update current position by reducing the maximum possible offset applied to the movement.
     * This is the "fading" step of the tracking thread.
     */
    private void applyOffset()
    {
        // Works on a copy so the clamped step can be subtracted from the full offset afterwards.
        Vector2D s = this.offset.copy();

        // Limit the maximum amount of response to the offset correction.
        double distance = s.length();
        if (distance > maxOffset)
        {
            // Rescales to unit length, then to maxOffset. With offset length 10 and maxOffset 2, a
            // step moves 2 and leaves 8 pending.
            s.divide(distance).multiply(maxOffset);
        }

        // Apply corrected offset to the current position and update the offset accordingly
        this.offset = this.offset.subtract(s);
        this.currentPosition.translate(s);
    }

    /**
     * Checks whether the last location is older than a pre-defined maximum time interval that this tracker allows location updates to arrive.
     */
    private boolean isStale()
    {
        // With no last location the time is 0, so the tracker always counts as stale and the next
        // update jumps directly.
        return (System.currentTimeMillis() - getLocationTime()) > LOCATION_TIMEOUT;
    }

    /**
     * Returns the timestamp of the last location, or zero if there is none.
     */
    private long getLocationTime()
    {
        return (lastLocation != null) ? lastLocation.getInTimestamp() : 0;
    }

    /**
     * Starts the offset-fading tracking loop.
     * <p/>
     * <b>Note</b> that tracking will only be effective if the IL tracker is currently {@link #isTracking()}.
     */
    public void start()
    {
        if (!running)
        {
            running = true;
            stopRequested = false;
            // Cancels any prior filter work before the new loop begins.
            positionFilter.cancel();

            // The loop fades the offset, drops stale locations and publishes the position until a stop is requested
            trackingThread = new Thread("RTIndoorLocation")
            {
                @Override
                public void run()
                {
                    // Zero makes the first iteration apply the offset at once.
                    lastUpdateTime = 0;

                    while (!stopRequested)
                    {
                        long time = SystemClock.elapsedRealtime();
                        // Fading happens at most every 700 ms, whatever the sleep interval is.
                        if (TimeUtils.hasElapsed(lastUpdateTime, 700L))
                        {
                            // Reduce offset
                            applyOffset();

                            // Reset update timer
                            lastUpdateTime = time;
                        }

                        if (isStale())
                        {
                            if (lastLocation != null)
                            {
                                // Clearing lastLocation afterwards means this runs once per stale
                                // period and publishLocation then stops sending.
                                deactivate(); // Stop independent motion
                                listener.resendLastLocation();
                                lastLocation = null;
                            }
                        }

                        publishLocation();

                        try
                        {
                            // Interrupts from update, setPowerMode or stop wake the loop early;
                            // the exception is swallowed and the stop flag is checked again.
                            sleep(getSleepInterval());
                        } catch (InterruptedException e)
                        {
                            // Do nothing
                        }
                    }

                    // Reset only after the loop exits, so start() cannot spawn a second loop while
                    // one is still alive.
                    running = false;
                    listener.stopIfIdle();
                }
            };
            trackingThread.setUncaughtExceptionHandler(this);
            trackingThread.start();
        }
    }

    /**
     * Raw location update, will browse a location through the tracking flow, producing an intermediate
     * independent location not yet calibrated.
     *
     * @param location location data generated by location model
     * @param map      current map data
     */
    public void update(LocationResult location, MapConfig map)
    {
        // If we're using a different map we must reload the state into the IL filter
        if (mapConfig != map || !isTracking())
        {
            // A map that is not ready disables filter tracking, and only offset fading stays in
            // effect.
            if (map.isReady())
            {
                activate(); // Position filter will handle the reload
                this.positionFilter.setMotionModel(map);
            } else
            {
                deactivate(); // If the map isn't ok, we shouldn't allow IL tracking to be updated either
            }
            // Stored even when not ready, so this branch is not retaken for the same map unless
            // tracking is off.
            mapConfig = map;
        }

        boolean forceReload = isSignificantChange(location);
        // Derived standard deviation of the raw fix: a precision of 9 gives about 1.73.
        double rawStd = location.getPrecision() * Math.sqrt(3.0) / 9.0;
        // isStale is read before lastLocation is replaced below, so the gap measured is to the
        // previous location.
        if (isStale() || forceReload)
        {
            // Peak strategy: jump directly to the given position on the current floor
            this.currentPosition.setX(location.getX().floatValue());
            this.currentPosition.setY(location.getY().floatValue());
            this.currentPosition.setFloor(location.getFloor());
            if (isTracking())
            {
                positionFilter.reloadMap(location.toLocationData(), rawStd, location.getRetailId(), forceReload);
            }
        } else
        {
            // Drag the last position towards the given location
            // We only want to do the offset-based position update if we're at the same floor
            if (location.getFloor() == currentPosition.getFloor())
            {
                if (isTracking())
                {
                    this.positionFilter.updatePosition(location.toLocationData());
                } else
                {
                    // Without the filter, the move is spread over later fading steps instead of
                    // applied at once.
                    updateOffset(location.toLocationData());
                }
            }
        }

        // The tracked position carries the precisions of the latest fix
        this.currentPosition.setPrecision(location.getPrecision());
        this.currentPosition.setFloorPrecision(location.getFloorPrecision());

        // Remember the last location and its retail id
        this.lastLocation = location;
        this.lastRetailId = location.getRetailId();

        if (trackingThread != null && trackingThread.isAlive())
        {
            // In FINE mode the loop wakes within 100 ms anyway.
            if (powerMode != PowerMode.FINE)
            {
                // Force the tracker thread to notify the new position
                trackingThread.interrupt();
            }
        }
    }

    /**
     * Feeds a motion event into the position filter while tracking.
     */
    public void onSensorData(MotionUpdate motion)
    {
        if (isTracking())
        {
            Vector2D s = motion.getDisplacement();

            this.positionFilter.predictMotion(new Motion(mapConfig.transform(s)));

            // The displacement is recycled after use and must not be kept by the callee.
            s.recycle();
        }
    }

    public void setPowerMode(PowerMode powerMode)
    {
        this.powerMode = powerMode;
        if (trackingThread != null && trackingThread.isAlive())
        {
            // Interrupt the tracking thread so the new sleep interval takes effect immediately
            trackingThread.interrupt();
        }
    }

    /**
     * Sets the offset between the provided position and the current position.
     *
     * @param update position the current position should move towards through the {@link #offset}.
     */
    public void updateOffset(LocationData update)
    {
        offset = new Vector2D(update.getX() - currentPosition.getX(), update.getY() - currentPosition.getY());

        // The maximum speed in which a single correction can be applied must take into account the total length of the correction to be made
        maxOffset = offset.length() / 8;
        if (mapConfig.isReady())
        {
            // With a ready map, the step is also at least 2 meters in map units.
            maxOffset = Math.max(maxOffset, mapConfig.scale(2));
        }
    }

    /**
     * Sets the stop flag, allowing the tracking loop to interrupt when it starts to sleep again.
     */
    public void stop()
    {
        // The loop ends after its current pass; running becomes false only when the thread exits.
        stopRequested = true;
        if (trackingThread != null && trackingThread.isAlive())
        {
            trackingThread.interrupt();
        }
        positionFilter.shutdown();
    }

    /**
     * @return Whether the loop is running, tracking is active and the current map is ready.
     */
    public boolean isTracking()
    {
        // Needs start() to have run, activate() to have been called and a fully loaded map.
        return (running && active && mapConfig.isReady());
    }

    /**
     * Allows the tracker thread to issue position updates.
     */
    public void activate()
    {
        this.active = true;
    }

    /**
     * Prevents the tracker thread from issuing position updates.
     */
    public void deactivate()
    {
        this.active = false;
    }

    /**
     * @return True if the thread loop is active and waiting for tracking information.
     */
    public boolean isRunning()
    {
        return running;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        listener.uncaughtException(t, e);
    }

}
