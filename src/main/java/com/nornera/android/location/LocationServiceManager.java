package com.nornera.android.location;

import android.app.Service;

import com.nornera.android.ads.notification.NotificationAdManager;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.log.NorneRaLogger;
import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationFix;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;
import com.nornera.android.private_.ConfigManager;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.FingerprintProtos;
import com.nornera.android.private_.LocationCache;
import com.nornera.android.private_.LocationConfig;
import com.nornera.android.private_.LocationController;
import com.nornera.android.private_.LocationRequestManager;
import com.nornera.android.private_.LocationRequestRegistry;
import com.nornera.android.private_.LocationResultListener;
import com.nornera.android.private_.MessageHandlerThread;
import com.nornera.android.private_.PowerMode;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.private_.WifiCallback;
import com.nornera.android.private_.WifiScanResult;
import com.nornera.android.private_.WifiScanSnapshot;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What NorneRaService runs: it starts the location engine and the request manager, asks for
 * locations once or continuously, and hands the results to the location cache and, through the
 * indoor tracker (LocationController), to LocationRequestRegistry. Called on the service's message
 * thread.
 */
public class LocationServiceManager implements LocationResultListener, LocationUpdateListener, LocationEngine.ComponentManager, WifiCallback
{
    private static final String TAG = LogTagUtils.getTag(LocationServiceManager.class);

    private final Service service;
    private final MessageHandlerThread messageHandler;
    private LocationEngine engine;
    private LocationRequestManager requestManager;
    private LocationController controller;
    /**
     * The latest position that the tracker published.
     */
    private volatile LocationResult tracked;
    /**
     * Also kept here, so a controller created later by ensureStarted starts in the last mode that
     * was set.
     */
    private PowerMode registrationMode = PowerMode.POWER_SAVING;
    /**
     * Raised by each refresh, so only the latest scheduled scan goes on.
     */
    private int schedule;
    /**
     * Set by a request with the advertisement flag, until the next location asks for the ad.
     */
    private volatile boolean advertise;

    public LocationServiceManager(Service service, MessageHandlerThread messageHandler)
    {
        this.service = service;
        this.messageHandler = messageHandler;
    }

    /**
     * Builds and starts the engine, request manager and tracker once; later calls do nothing until
     * stop clears the engine. Methods that use these fields need this called first.
     */
    public void ensureStarted()
    {
        if (engine == null)
        {
            engine = new LocationEngine(service, this);
            requestManager = new LocationRequestManager(engine);
            controller = new LocationController(engine, this);
            // The mode is applied before the engine starts, so the first results already follow
            // it.
            controller.setPowerMode(registrationMode);
            engine.start();
            requestManager.start();
        }
    }

    /**
     * Registers for the next result, with a fix from the platform providers; a retry answers even
     * when no scan arrives.
     */
    public void prepareRequest()
    {
        // Removing first replaces any earlier registration of this listener, so the flag given now
        // is the one that applies.
        requestManager.removeListener(this);
        requestManager.requestListenerUpdates(this, true);
    }

    /**
     * Starts a Wi-Fi scan; its results reach the request manager through its Wi-Fi listener.
     * With advertise, the location that follows also requests a notification ad.
     */
    public void requestLocation(boolean advertise)
    {
        // OR-ed in: a later request without the flag does not cancel an ad that is still pending.
        this.advertise |= advertise;
        engine.getWifiScanner().queueListener(0, this);
    }

    public void setRegistrationMode(PowerMode mode)
    {
        registrationMode = mode;
        // The controller exists only between ensureStarted and stop.
        controller.setPowerMode(mode);
    }

    public void startActiveUpdates()
    {
        requestManager.removeListener(this);
        requestManager.requestListenerUpdates(this, false);
        refreshSchedule();
    }

    /**
     * In an active mode, scans are started at the configured interval while the location service
     * is enabled; in power saving, continuous updates end.
     */
    public void refreshSchedule()
    {
        // Raising the counter first makes any scan already posted see a stale number and end its
        // chain.
        final int current = ++schedule;
        if (registrationMode != PowerMode.POWER_SAVING)
        {
            scheduleScan(current);
        }
        else if (requestManager != null)
        {
            requestManager.removeListener(this);
        }
    }

    private void scheduleScan(final int current)
    {
        LocationConfig config = ConfigManager.getLocationConfig(service);
        // FINE and CROWDSOURCING use the fine interval; every other active mode uses the coarse
        // one.
        long interval = registrationMode == PowerMode.FINE || registrationMode == PowerMode.CROWDSOURCING
                ? config.getFineLocationInterval() : config.getCoarseLocationRequestInterval();
        // The config is read again at each reschedule, so a changed interval applies from the next
        // scan.
        messageHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The chain ends when a newer refresh or stop has raised schedule, when the engine
                // is gone, or when the service is disabled. Only refreshSchedule starts a new
                // chain.
                if (current == schedule && engine != null && LocationServiceController.isEnabled(service))
                {
                    requestLocation(false);
                    // Reposts with the same number, so each refresh keeps at most one chain.
                    scheduleScan(current);
                }
            }
        }, interval, TimeUnit.MILLISECONDS);
    }

    public void stop()
    {
        // Raised even when nothing was started, so scans still pending end their chain.
        schedule++;
        if (engine != null)
        {
            // The request manager and tracker stop before the engine they were built on.
            requestManager.stop();
            controller.destroy();
            engine.stop();
            engine = null;
            requestManager = null;
            controller = null;
        }
        // The service stops in every case, even when the engine never started.
        service.stopSelf();
    }

    @Override
    public void onLocationReady(LocationResult locationResult, LocationData locationData, ObjectRegistry registry)
    {
        // The running service is the source the requests check first.
        LocationFix serviceFix = new LocationFix(LocationFix.Provider.UBEE_SERVICE);
        serviceFix.setLastFixTime(System.currentTimeMillis());
        serviceFix.setActive(true);
        registry.putEntry(serviceFix);

        // Saved before tracking, so the cache gets every resolved location even when no tracker
        // exists.
        LocationCache.saveLocation(service, locationResult);
        // Must run before the tracker: its update replaces tracked, and the fingerprint needs the
        // position from before this scan.
        uploadFingerprint(locationData);
        // Read once into a local, so the null check and the call see the same object.
        LocationController tracker = controller;
        if (tracker != null)
        {
            tracker.onLocation(locationResult, registry);
        }
        if (advertise)
        {
            // Cleared before the ad request, so one flagged request asks for at most one ad.
            advertise = false;
            NotificationAdManager.getInstance(service).requestAd(locationResult);
        }

        // Without continuous updates, later scans no longer cause resolves.
        LocationRequestManager manager = requestManager;
        if (registrationMode == PowerMode.POWER_SAVING && manager != null)
        {
            manager.removeListener(this);
        }
    }

    /**
     * In a crowdsourcing session, each scan is uploaded with the position tracked before it
     * arrived.
     */
    private void uploadFingerprint(LocationData data)
    {
        LocationResult position = tracked;
        if (registrationMode != PowerMode.CROWDSOURCING || position == null || !position.isComplete() || !data.hasScanResults())
        {
            return;
        }
        final FingerprintProtos.Fingerprint fingerprint = FingerprintProtos.Fingerprint.newBuilder()
                .setLocation(position.toProto())
                .setScan(WifiScanSnapshot.fromScanResults(data.getScanResults(), data.getIndoorTimestamp()).toProto())
                .build();
        // Sent on another thread; a failed upload is only logged, not retried.
        TaskScheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LocationServiceClient.sendFingerprint(service, fingerprint);
                }
                catch (NorneRaException e)
                {
                    NorneRaLogger.logWarningWithError("A crowdsourcing fingerprint could not be uploaded", e);
                }
            }
        });
    }

    @Override
    public void onLocationUpdate(LocationResult result, ObjectRegistry registry)
    {
        // Stored before delivery, so the next fingerprint pairs its scan with this position.
        tracked = result;
        LocationRequestRegistry.onLocationResult(result, registry);
    }

    @Override
    public void onTrackingStopped()
    {
    }

    @Override
    public void onWifiResult(List<WifiScanResult> results, long timestamp)
    {
    }

    @Override
    public void onComponentStopped(LocationModule module)
    {
    }

    /**
     * A failed module, or a location the server does not know, leaves the requests without a
     * result.
     */
    @Override
    public void onComponentFailed(LocationModule module)
    {
        LocationRequestRegistry.onLocationError(LocationError.UNAVAILABLE);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        // Besides being reported, the error fails the waiting requests with UNAVAILABLE, so they
        // do not go without an answer.
        ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.LOCATION);
        LocationRequestRegistry.onLocationError(LocationError.UNAVAILABLE);
    }
}
