/*
 * Turns geofence syncing for ads on or off through a stored flag. After a successful click it
 * registers one shared listener and syncs geofences on the main thread. Both steps happen only
 * while the flag is enabled.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.ads.geofencing.GeofenceEventListener;
import com.nornera.android.ads.geofencing.GeofencingController;
import com.nornera.android.ads.geofencing.SimpleGeofence;
import com.nornera.android.models.Advertisement;
import com.nornera.android.models.LocationResult;

import java.util.Collection;

public class AdGeofenceManager implements GeofenceEventListener {
	private static AdGeofenceManager instance;

	/**
	 * Lazily creates the single shared instance. It checks for null again under the class lock
	 * before creating.
	 */
	public static AdGeofenceManager getInstance(Context context) {
		if (instance == null) {
			synchronized (AdGeofenceManager.class) {
				if (instance == null) {
					instance = new AdGeofenceManager();
				}
			}
		}
		return instance;
	}

	/**
	 * The advertisement argument is not used. On the main thread, geofences are synced only while
	 * tracking is enabled, with this listener's category registered.
	 */
	public static void registerGeofences(final Context context, Advertisement advertisement) {
			TaskScheduler.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (isEnabled(context)) {
						GeofencingController.addListener(context, getInstance(context));
						GeofencingController.syncGeofences(context);
					}
				}
			});
	}

	/**
	 * Persisted through AdVisitTrackerPrefs. registerGeofences reads the flag on each call, so
	 * disabling it stops later syncs.
	 */
	public static void setEnabled(Context context, boolean enabled) {
		AdVisitTrackerPrefs.setEnabled(context, enabled);
	}

	public static boolean isEnabled(Context context) {
		return AdVisitTrackerPrefs.isEnabled(context);
	}

	@Override
	public void onEvent(int event, Collection<SimpleGeofence> triggers,
            LocationResult location) {
	}

	@Override
	public String getCategory() {
		// Category string this listener reports to the geofencing controller.
		return "cpv";
	}
}
