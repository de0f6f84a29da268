/*
 * Fine-accuracy request for public LocationListener callers. It reports no error only for a
 * complete result, so coordinates alone are not enough. Wi-Fi, network and authorization failures
 * are ranked before the generic UNAVAILABLE. Errors and locations are posted to the main thread,
 * and unlike the base class this request needs no permission.
 */
package com.nornera.android.private_;

import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.models.Location;
import com.nornera.android.models.LocationFix;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

public class FineLocationRequest extends BaseLocationRequest<LocationListener>
{
  @Override
  public LocationError getError(LocationResult result, ObjectRegistry environment)
  {
    final LocationError error;
    final LocationFix ubeeLocation = environment.getEntry(LocationFix.Provider.UBEE_LOCATION);
    final LocationFix wifi = environment.getEntry(LocationFix.Provider.WIFI);
    final LocationFix network = environment.getEntry(LocationFix.Provider.NETWORK);
    final LocationFix service = environment.getEntry(LocationFix.Provider.UBEE_SERVICE);

    // Unlike the base rule, a partial result that already has coordinates still gets an error
    // here.
    if (result.isComplete())
    {
      error = null;
    }
    else
    {
      if (!service.isActive())
      {
        error = LocationError.UNAVAILABLE;
      }
      else if (!wifi.isActive())
      {
        error = LocationError.WIFI_UNAVAILABLE;
      }
      else if (!network.isActive())
      {
        error = LocationError.NETWORK_UNAVAILABLE;
      }
      else if (!ubeeLocation.isEnabled())
      {
        error = LocationError.UNAUTHORIZED;
      }
      else if (!ubeeLocation.isActive())
      {
        error = LocationError.UNAVAILABLE;
      }
      else
      {
        error = LocationError.UNAVAILABLE;
      }
    }
    return error;
  }


  @Override
  public PowerMode getAccuracy()
  {
    return PowerMode.FINE;
  }

  @Override
  public void notifyError(final LocationListener listener, final LocationError error, ObjectRegistry objectRegistry)
  {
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
    // The Runnable runs later on the main thread, which is why the listener and location are
    // final.
    TaskScheduler.runOnMainThread(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onLocationReceived(location);
      }
    });
  }

  @Override
  public boolean requiresPermission()
  {
    return false;
  }
}
