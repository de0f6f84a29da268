/*
 * Coarse request for public LocationListener callers. It keeps the base error rules and posts each
 * error or location to the main thread through TaskScheduler, so listener callbacks run there and
 * not on the reporting thread.
 */
package com.nornera.android.private_;

import android.os.Bundle;

import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.models.Location;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

/**
 * Coarse location request that reports errors and locations to a public
 * LocationListener through the main thread runner.
 */
public class CoarseLocationRequest extends BaseLocationRequest<LocationListener>
{
  @Override
  public PowerMode getAccuracy()
  {
    return PowerMode.COARSE;
  }

  @Override
  public Bundle getExtras()
  {
    return null;
  }

  @Override
  public void notifyError(final LocationListener listener, final LocationError error, ObjectRegistry objectRegistry)
  {
    // The listener and error are captured as final so the posted Runnable can still use them after
    // this method returns.
    TaskScheduler.runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onLocationError(error);
      }
    });
  }

  @Override
  public void notifyLocation(final LocationListener listener, LocationResult locationResult,
      ObjectRegistry objectRegistry, final Location location)
  {
    TaskScheduler.runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Only the Location reaches the listener; the result and the registry are dropped.
        listener.onLocationReceived(location);
      }
    });
  }
}
