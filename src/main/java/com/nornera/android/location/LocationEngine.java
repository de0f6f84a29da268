package com.nornera.android.location;

import android.content.Context;

import com.nornera.android.private_.MotionSensor;
import com.nornera.android.private_.WifiScanManager;

/**
 * Holds the sources of location data the request manager reads: the Wi-Fi scanner and the
 * platform's location providers; and the motion sensor of indoor tracking. The engine is its own
 * sensor registry: a registered sensor is stopped with it.
 */
public class LocationEngine
{
    /**
     * Hears when a module of the engine stops or fails.
     */
    public interface ComponentManager
    {
        void onComponentStopped(LocationModule module);

        void onComponentFailed(LocationModule module);
    }

    private final Context context;
    private final ComponentManager componentManager;
    private final WifiScanManager wifiScanner;
    private final LocationProvider locationProvider;
    private final MotionSensor motionSensor;
    /**
     * Holds at most one sensor. A new registration replaces it, and stop() no longer stops the
     * earlier one.
     */
    private MotionSensor registeredSensor;

    public LocationEngine(Context context, ComponentManager componentManager)
    {
        // The application context keeps the engine from holding an activity.
        this.context = context.getApplicationContext();
        this.componentManager = componentManager;
        this.wifiScanner = new WifiScanManager(this);
        this.locationProvider = new LocationProvider(this.context);
        this.motionSensor = new MotionSensor(this.context);
    }

    public void start()
    {
        // Only the Wi-Fi scanner starts here; the provider and the motion sensor are not started.
        wifiScanner.start();
    }

    public void stop()
    {
        wifiScanner.stop();
        // Stopped only while it runs; the registration is kept after stop.
        if (registeredSensor != null && registeredSensor.isRunning())
        {
            registeredSensor.stop();
        }
    }

    /**
     * Returns the engine itself, which acts as the registry.
     */
    public LocationEngine getSensorRegistry()
    {
        return this;
    }

    public void register(MotionSensor sensor)
    {
        registeredSensor = sensor;
    }

    /**
     * The engine's own sensor; stop() handles it only once it is registered.
     */
    public MotionSensor getMotionSensor()
    {
        return motionSensor;
    }

    public Context getContext()
    {
        return context;
    }

    public ComponentManager getComponentManager()
    {
        return componentManager;
    }

    public WifiScanManager getWifiScanner()
    {
        return wifiScanner;
    }

    public LocationProvider getLocationProvider()
    {
        return locationProvider;
    }
}
