/*
 * Entry points that run GeofenceManager work as TaskScheduler tasks, each only when geofencing is
 * enabled. isEnabled combines the geofencing error category switch with a cached Play Services
 * availability check. A failed check also disables that category, so later calls return false
 * without checking again.
 */
package com.nornera.android.ads.geofencing;

import android.content.Context;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.PlayServicesHelper;
import com.nornera.android.private_.TaskScheduler;

import java.util.ArrayList;

public class GeofencingController
{
    private static final String LOG_TAG = LogTagUtils.getTag(GeofencingController.class);

    public static void syncGeofences(final Context context)
    {
        TaskScheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                // isEnabled is evaluated when the task runs, not when it is scheduled.
                if (isEnabled(context))
                {
                    GeofenceManager.getInstance(context).reregister();
                }
            }
        });
    }

    public static void addListeners(final Context context, final ArrayList<GeofenceEventListener> listeners)
    {
        TaskScheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                if (isEnabled(context))
                {
                    GeofenceManager.getInstance(context).registerAll(listeners);
                }
            }
        });
    }

    public static void addListener(final Context context, final GeofenceEventListener listener)
    {
        TaskScheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                if (isEnabled(context))
                {
                    GeofenceManager.getInstance(context).register(listener);
                }
            }
        });
    }

    public static void removeListener(final Context context, final GeofenceEventListener listener)
    {
        TaskScheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                if (isEnabled(context))
                {
                    GeofenceManager.getInstance(context).unregister(listener);
                }
            }
        });
    }

    // -- Library Configuration
    private static Boolean cachedEnabled = null;

    public static boolean isEnabled(Context context)
    {
        // While the category is disabled, this returns false without reading or filling the cache.
        if (!DevModeChecker.ErrorCategory.GEOFENCING.isEnabled())
        {
            return false;
        }
        else
        {
            if (cachedEnabled == null)// prevent synchronization unless necessary
            {
                synchronized (GeofencingController.class)
                {
                    if (cachedEnabled == null)// now that we obtained the lock check if it was still null
                    {
                        cachedEnabled = checkEnabled(context);

                    }
                }
            }
        }
        return cachedEnabled;
    }

    private static boolean checkEnabled(Context context)
    {
        // checkEnabled stores into cachedEnabled itself as well as returning the value, so the
        // caller's assignment stores the same result.
        if (PlayServicesHelper.isGeofenceAvailable(context))
        {
            return cachedEnabled = Boolean.TRUE;
        }
        else
        {
            cachedEnabled = Boolean.FALSE;
            // Disabling the category makes isEnabled return early from then on.
            DevModeChecker.ErrorCategory.GEOFENCING.disable();
            return false;
        }
    }
}
