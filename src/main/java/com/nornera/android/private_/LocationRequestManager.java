package com.nornera.android.private_;

import android.location.Location;

import com.nornera.android.location.LocationEngine;
import com.nornera.android.location.LocationModule;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationFix;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Gathers wifi, provider and beacon data and delivers resolved locations to its listeners. State
 * is changed only on the worker thread.
 */
public class LocationRequestManager implements LocationModule, LocationResultListener, LocationCallback
{
    private static final String TAG = LogTagUtils.getTag(LocationRequestManager.class);

    /**
     * Base reference to the location manager, responsible for fetching the raw data this manager will deliver to callers.
     */
    private final LocationEngine locationManager;
    /**
     * Executes all location-related operations, keeping the manager state on a single thread.
     */
    private final MessageHandlerThread workerThread;
    private Map<LocationResultListener, CountingCallback> requestCallbacks;
    /**
     * Listeners that must be notified the next time a location result is ready.
     */
    private Set<LocationResultListener> pendingListeners;
    private Set<LocationResultListener> listeners;
    /**
     * Whether an initial location fix is being awaited. While it is true, {@link #sendLocation()} does nothing.
     *
     * @see #scheduleInitialFix()
     */
    private Boolean hasInitialLocation;

    /**
     * Indicates whether a location retry was scheduled. While it is true, {@link #sendLocation()} does nothing.
     */
    private Boolean retryPending;

    public LocationRequestManager(LocationEngine locationManager)
    {
        this(locationManager, new MessageHandlerThread("LaManchaLocationManagerThread"));
        // Set after the delegating constructor, so only this constructor reports worker failures
        // to this manager.
        workerThread.setExceptionHandler(this);
    }

    public LocationRequestManager(LocationEngine locationManager,
                                  MessageHandlerThread facadeThread)
    {
        this.locationManager = locationManager;
        this.workerThread = facadeThread;
        requestCallbacks = new HashMap<LocationResultListener, CountingCallback>();
        listeners = new HashSet<LocationResultListener>();
        pendingListeners = new HashSet<LocationResultListener>();
    }

    /**
     * Schedules a retry for the listener of the given callback. If no wifi result arrives for that callback
     * before the configured interval, the listener is marked ready anyway.
     *
     * @param callback listener callback currently assigned to the registered listener
     */
    private void scheduleRetry(final CountingCallback callback)
    {
        retryPending = true;

        // Captures the count now; if any wifi result arrives before the delay, the retry does
        // nothing.
        final int updateCount = callback.updateCount;
        workerThread.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (updateCount == callback.updateCount)
                {
                    onListenerReady(callback.listener);
                }
            }
        }, ConfigManager.getLocationConfig(locationManager.getContext()).getRetryInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for an initial fix and schedules a timeout to avoid blocking if
     * location callbacks were not called.
     */
    private void scheduleInitialFix()
    {
        hasInitialLocation = true;
        workerThread.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Timeout path: a fake callback clears the initial-fix gate even if the provider
                // never replies.
                onLocation(null, 0L);
            }
        }, ConfigManager.getLocationConfig(locationManager.getContext()).getInitialFixTimeout(), TimeUnit.MILLISECONDS);
    }

    /**
     * Marks the listener as pending and tries to send a location. Runs in the worker thread to prevent
     * concurrency and state problems.
     */
    private void onListenerReady(final LocationResultListener listener)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Any listener that gets ready clears the retry gate, even if the retry belongs to
                // another listener.
                retryPending = false;
                pendingListeners.add(listener);
                sendLocation();
            }
        });
    }

    /**
     * Builds and sends the current device location to the registered listeners, unless an initial fix or a retry
     * is still pending.
     */
    private void sendLocation()
    {
        // Both flags may be null before first use; equals treats null as not pending.
        if (Boolean.TRUE.equals(hasInitialLocation) || Boolean.TRUE.equals(retryPending))
        {
            return;
        }

        final ObjectRegistry registry = new ObjectRegistry();
        final LocationData data = new LocationData();

        LocationDataCollector.collectWifiData(registry, data, locationManager.getWifiScanner().getScanResults(), locationManager.getWifiScanner().getScanTime());
        LocationDataCollector.collectLocationData(registry, data, locationManager.getLocationProvider().getLastLocation());
        LocationDataCollector.collectCommonData(locationManager.getContext(), data);
        LocationDataCollector.collectDefaults(data);
        LocationDataCollector.collectBeaconData(locationManager.getContext(), data);

        // Delivery is posted again instead of running inline, so it runs after tasks already
        // queued.
        deliverResults(data, registry);
    }

    @Override
    public void start()
    {
        workerThread.start();
    }

    @Override
    public void onLocation(final Location location, Long timestamp)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The initial fix is no longer awaited
                hasInitialLocation = false;
                sendLocation();
            }
        });
    }

    protected void deliverResults(final LocationData data, final ObjectRegistry registry)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Without data or registered credentials an empty result is still sent along with
                // fix entries.
                if (data.hasData() && ManifestValidator.isAdsRegistered(locationManager.getContext()))
                {
                    // Resolve the location on the worker thread
                    new LocationResolveTask(locationManager.getContext(), data, registry, LocationRequestManager.this).run();
                } else
                {
                    LocationResult result = new LocationResult();

                    // Generate location entries so that the platform can still know what happened
                    LocationFix fix = new LocationFix(LocationFix.Provider.UBEE_LOCATION);
                    fix.setLastFixTime(System.currentTimeMillis());
                    fix.setActive(true);
                    // The fix is marked enabled only when credentials are registered.
                    fix.setEnabled(ManifestValidator.isAdsRegistered(locationManager.getContext()));

                    LocationFix network = new LocationFix(LocationFix.Provider.NETWORK);
                    network.setLastFixTime(System.currentTimeMillis());
                    network.setActive(true);

                    registry.putEntry(fix);
                    registry.putEntry(network);

                    onLocationReady(result, data, registry);
                }
            }
        });
    }

    @Override
    public void onLocationReady(final LocationResult locationResult, final LocationData lastSent, final ObjectRegistry registry)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Each listener gets a result once: pending ones are skipped here and called in
                // the second loop.
                for (LocationResultListener listener: listeners)
                {
                    // Pending listeners are notified below
                    if (!pendingListeners.contains(listener))
                    {
                        listener.onLocationReady(locationResult, lastSent, registry);
                    }
                }
                // Pending listeners need not be in listeners; they are notified once and then
                // cleared.
                for (LocationResultListener listener: pendingListeners)
                {
                    listener.onLocationReady(locationResult, lastSent, registry);
                }
                pendingListeners.clear();
            }
        });
    }

    public void addListener(final LocationResultListener listener)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                listeners.add(listener);
            }
        });
    }

    public void addListenerWithTimeout(final LocationResultListener listener, final long timeout)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Adds a custom callback that counts the updated wifi information
                requestCallbacks.put(listener, new CountingCallback(listener));
                // The same callback stays in requestCallbacks so removeListener can unregister it.
                locationManager.getWifiScanner().queueListener(timeout, requestCallbacks.get(listener));

                // We may still be waiting on an initial fix
                if (hasInitialLocation == null || LocationPolicy.shouldRequestLocation(locationManager.getContext()))
                {
                    if (hasInitialLocation == null)
                    {
                        scheduleInitialFix();
                    }
                    locationManager.getLocationProvider().requestLocation(LocationRequestManager.this);
                }
            }
        });
    }

    public void requestListenerUpdates(final LocationResultListener listener, final boolean singleFix)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                requestCallbacks.put(listener, new CountingCallback(listener));

                if (singleFix)
                {
                    // Unlike addListenerWithTimeout, this restarts the initial-fix gate on every
                    // single-fix request.
                    scheduleInitialFix();
                    locationManager.getLocationProvider().requestLocation(LocationRequestManager.this);
                }

                scheduleRetry(requestCallbacks.get(listener));

                locationManager.getWifiScanner().addListener(requestCallbacks.get(listener));
            }
        });
    }

    public void removeListener(final LocationResultListener listener)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (requestCallbacks.containsKey(listener))
                {
                    locationManager.getWifiScanner().removeListener(requestCallbacks.get(listener));
                    requestCallbacks.remove(listener);
                }
                if (listeners.contains(listener))
                {
                    listeners.remove(listener);
                }
            }
        });
    }

    @Override
    public void stop()
    {
        // Jumps the queue, so pending tasks are dropped when the worker quits.
        workerThread.postAtFront(new Runnable()
        {
            @Override
            public void run()
            {
                workerThread.quit();

                locationManager.getComponentManager().onComponentStopped(LocationRequestManager.this);
            }
        });
    }

    @Override
    public void pause()
    {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        locationManager.getComponentManager().onComponentFailed(this);
        ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.LOCATION);
    }

    /**
     * Wifi callback that counts the received scan results and marks its listener ready on each of them.
     * The count lets a scheduled retry know whether a result arrived in the meantime.
     */
    class CountingCallback implements WifiCallback
    {
        int updateCount;

        LocationResultListener listener;

        public CountingCallback(LocationResultListener listener)
        {
            this.listener = listener;
            this.updateCount = 0;
        }

        @Override
        public void onWifiResult(List<WifiScanResult> scanInfo, long timestamp)
        {
            updateCount++;

            LocationRequestManager.this.onListenerReady(listener);
        }

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            LocationRequestManager.this.uncaughtException(t, e);
        }
    }

}
