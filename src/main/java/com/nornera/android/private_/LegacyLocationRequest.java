/*
 * Coarse request for internal listeners. It calls them synchronously on the reporting thread and
 * passes the full result and registry instead of just the Location.
 */
package com.nornera.android.private_;

import android.os.Bundle;

import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.InternalLocationListener;
import com.nornera.android.models.Location;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

/**
 * Coarse location request that hands results and errors directly
 * to an internal listener on the calling thread.
 */
public class LegacyLocationRequest extends BaseLocationRequest<InternalLocationListener>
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
  public void notifyError(final InternalLocationListener listener, final LocationError error, final ObjectRegistry objectRegistry)
  {
    // No thread hop is made, so the listener runs before this method returns.
    listener.onError(error, objectRegistry);
  }

  @Override
  public void notifyLocation(final InternalLocationListener listener, final LocationResult locationResult,
      final ObjectRegistry objectRegistry, final Location location)
  {
    // The location argument is ignored; the listener gets the whole LocationResult together with
    // the registry.
    listener.onLocationResult(locationResult, objectRegistry);
  }
}
