/*
 * Feeds location results and motion-sensor data into an IndoorLocationTracker and forwards
 * position updates to a LocationUpdateListener. onLocation stores the latest result and registry
 * and starts tracking on first use. It then either feeds complete results to the tracker or, while
 * dead reckoning is off, publishes incomplete ones directly. The power mode decides whether the
 * motion sensor runs: fine and crowdsourcing modes start it and other modes stop it. After
 * destroy, onLocation rejects further input.
 */
package com.nornera.android.private_;

import com.nornera.android.location.LocationEngine;
import com.nornera.android.location.LocationUpdateListener;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.LocationFix;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

/**
 * Uses the IndoorLocationTracker to update the position estimate
 * of the location engine.
 */
public class LocationController implements SensorDataListener, Thread.UncaughtExceptionHandler
{

  private static final String TAG = LogTagUtils.getTag(LocationController.class);
  private final LocationUpdateListener listener;
  private final LocationEngine locationManager;
  /**
   * Built from the engine context, shared with the tracker, and updated with every incoming
   * location.
   */
  private MapConfig motionModel;
  private final IndoorLocationTracker stateTracker;
  private boolean started;
  private boolean destroyed;
  /**
   * Registry from the latest onLocation call; it stays null until then and is attached to every
   * published update.
   */
  private ObjectRegistry environment;
  private LocationResult lastLocation;
  private PowerMode powerMode;

  public LocationController(LocationEngine locationManager, LocationUpdateListener listener)
  {
    this.listener = listener;
    this.motionModel = new MapConfig(locationManager.getContext());
    this.stateTracker = new IndoorLocationTracker(locationManager.getContext(), motionModel, this);
    this.locationManager = locationManager;
    // Starts in power-saving mode, so the motion sensor stays off until setPowerMode selects fine
    // or crowdsourcing.
    this.powerMode = PowerMode.POWER_SAVING;

    this.started = false;
    this.destroyed = false;
  }

  private void updateLocationRequests(LocationResult result)
  {
    // The sensor starts only in fine or crowdsourcing mode, when it is not already running and a
    // result exists. It is seeded with the result's coordinates when they are present, with zero
    // as the third value.
    if ((powerMode == PowerMode.FINE || powerMode == PowerMode.CROWDSOURCING) &&
        !locationManager.getMotionSensor().isRunning() && result != null)
    {
      locationManager.getSensorRegistry().register(locationManager.getMotionSensor());
      if (result.hasCoordinates())
      {
        locationManager.getMotionSensor().start(result.getLatitude(), result.getLongitude(), 0.0D);
      }
    }
    else if ((powerMode != PowerMode.FINE && powerMode != PowerMode.CROWDSOURCING) &&
        locationManager.getMotionSensor().isRunning())
    {
      locationManager.getMotionSensor().stop();
    }
  }

  private void startTracking()
  {
    this.started = true;
    // Subscribes to sensor data, which onSensorData relays to the tracker.
    locationManager.getMotionSensor().addListener(this);
    this.stateTracker.start();
  }

  public void stop()
  {
    locationManager.getMotionSensor().removeListener(this);
    if (locationManager.getMotionSensor().isRunning())
    {
      locationManager.getMotionSensor().stop();
    }
    stateTracker.stop();

    // Clears started and notifies the listener only if neither the sensor nor the tracker is still
    // running.
    stopIfIdle();
  }

  /**
   * Publishes a location result, adding the heading and a dead reckoning
   * marker while dead reckoning is active.
   */
  public void onMotionUpdate(LocationResult locationResult, MapConfig motionModel)
  {
    locationResult.setNeedsCrowdsourcing(motionModel.isAboveLevel());

    if (isDeadReckoningActive())
    {
      // Heading relative to the motion model rotation, in radians
      float angle = (float) Math.IEEEremainder(locationManager.getMotionSensor().getHeading() - motionModel
          .getRotation(), 2 * Math.PI);

      // IEEEremainder wraps the difference into roughly -π..π; for example, heading 7.0 and
      // rotation 0.5 give 6.5 - 2π ≈ 0.217.
      locationResult.setAngle(angle);

      // Put the marker indicating dead reckoning is happening in the environment
      LocationFix deadReckoning = new LocationFix(LocationFix.Provider.DEAD_RECKONING);
      deadReckoning.setActive(true);
      environment.putEntry(deadReckoning);
    }

    if (listener != null)
    {
      listener.onLocationUpdate(locationResult, environment);
    }
  }

  @Override
  public void onSensorData(MotionUpdate sensorData)
  {
    stateTracker.onSensorData(sensorData);
  }

  /**
   * Updates the powerMode and starts/stops power hungry services as needed.
   */
  public void setPowerMode(PowerMode powerMode)
  {
    this.powerMode = powerMode;
    updateLocationRequests(lastLocation);
    stateTracker.setPowerMode(powerMode);
  }

  /**
   * Listener method for location data.
   *
   * @return false once the controller has been destroyed
   */
  public boolean onLocation(LocationResult loc, ObjectRegistry environment)
  {
    // Once destroyed, no state is touched and the caller learns that input is no longer accepted.
    if (destroyed)
    {
      return false;
    }
    // The model, registry and last result are updated before tracking starts, so the tracker and
    // later resends see the current values.
    motionModel.onLocationChanged(loc);
    this.environment = environment;
    lastLocation = loc;
    if (!this.isStarted())
    {
      startTracking();
    }

    updateLocationRequests(loc);

    // Complete results go to the tracker. Incomplete ones are sent directly only while dead
    // reckoning is off, and are not forwarded while it is on.
    if (loc.isComplete())
    {
      this.feedLocation(loc);
    }
    else if (!isDeadReckoningActive())
    {
      this.sendLocation(loc);
    }
    return true;
  }

  /**
   * @return whether tracking has been started
   */
  public boolean feedLocation(LocationResult loc)
  {
    stateTracker.update(loc, motionModel);
    return started;
  }

  public void destroy()
  {
    stop();
    // The flag is set after stop, so onLocation keeps rejecting input even if the listener reacts
    // to the stop.
    destroyed = true;
  }

  public void sendLocation(LocationResult loc)
  {
    loc.setNeedsCrowdsourcing(motionModel.isAboveLevel());
    if (listener != null)
    {
      listener.onLocationUpdate(loc, environment);
    }
  }

  public boolean isDeadReckoningActive()
  {
    return stateTracker.isTracking();
  }

  public boolean isStarted()
  {
    return started;
  }

  public void stopIfIdle()
  {
    boolean running = locationManager.getMotionSensor().isRunning();

    // Tracking counts as idle only when both the sensor and the tracker have stopped.
    running = stateTracker.isRunning() || running;

    if (!running)
    {
      started = false;
      this.listener.onTrackingStopped();
    }
  }

  public void resendLastLocation()
  {
    // Before any location has arrived there is nothing to resend.
    if (lastLocation != null)
    {
      sendLocation(lastLocation);
    }
  }

  @Override
  public void uncaughtException(Thread t, Throwable e)
  {
    // Exceptions from threads that use this handler are passed on to the listener.
    listener.uncaughtException(t, e);
  }
}
