/*
 * Base class for location requests: it decides which LocationError, if any, an unfinished result
 * should carry, based on the provider states held in the registry. Subclasses deliver errors and
 * locations through notifyError and notifyLocation. By default it asks for coarse accuracy,
 * supplies no extras and requires permission.
 */
package com.nornera.android.private_;

import android.os.Bundle;

import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.BaseLocationListener;
import com.nornera.android.models.Location;
import com.nornera.android.models.LocationFix;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

/**
 * Holds data specific to a location request and the way its results
 * and errors are delivered to the listener.
 */
public abstract class BaseLocationRequest<T extends BaseLocationListener>
{
  public LocationError getError(LocationResult result, ObjectRegistry environment)
  {
    final LocationError error;
    // Provider entries are dereferenced only on the error path, so they must be present whenever
    // the result is incomplete and has no coordinates.
    LocationFix ubeeLocation = environment.getEntry(LocationFix.Provider.UBEE_LOCATION);
    LocationFix network = environment.getEntry(LocationFix.Provider.NETWORK);
    LocationFix service = environment.getEntry(LocationFix.Provider.UBEE_SERVICE);

    // no error once the result is complete or has coordinates
    if (result.isComplete() || result.hasCoordinates())
    {
      error = null;
    }
    else
    {
      // The checks run in a fixed order, so the first failing cause wins: an inactive service with
      // a disabled location provider yields UNAVAILABLE, not UNAUTHORIZED.
      if (!service.isActive())
      {
        error = LocationError.UNAVAILABLE;
      }
      else if (!ubeeLocation.isEnabled())
      {
        error = LocationError.UNAUTHORIZED;
      }
      else if (!network.isActive())
      {
        error = LocationError.NETWORK_UNAVAILABLE;
      }
      else
      {
        // Every provider looks usable, yet no coordinates arrived, so the generic error is
        // reported.
        error = LocationError.UNAVAILABLE;
      }
    }
    return error;
  }

  public PowerMode getAccuracy()
  {
    return PowerMode.COARSE;
  }

  /**
   * Subclasses choose the thread and the listener method that carry the error.
   */
  public abstract void notifyError(T listener, LocationError error, ObjectRegistry objectRegistry);

  public abstract void notifyLocation(T listener, LocationResult locationResult, ObjectRegistry objectRegistry,
      Location location);

  public Bundle getExtras()
  {
    return null;
  }

  public boolean requiresPermission()
  {
    return true;
  }
}
