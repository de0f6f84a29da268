/*
 * Runs timed crowdsourcing sessions on top of location updates. A process-wide instance stays
 * registered for passive updates. When a geofence enter or dwell event arrives, or a location
 * result is flagged as needing crowdsourcing, and the configured inactive time has passed since
 * the last session start, it switches to active updates under a partial wake lock. A session ends
 * on a geofence exit, after three location errors while active, once the active time has passed,
 * or by a stop task scheduled at start. The start time is kept in shared preferences, and session
 * state is changed under the instance's monitor.
 */
package com.nornera.android.private_;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.PowerManager;

import com.google.android.gms.location.Geofence;
import com.nornera.android.ads.geofencing.GeofenceEventListener;
import com.nornera.android.ads.geofencing.SimpleGeofence;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationUpdateListener;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Location listener that runs the crowdsourcing sessions.
 *
 */
public class CrowdsourcingLocationListener
        implements GeofenceEventListener,
        LocationUpdateListener,
        Thread.UncaughtExceptionHandler
{

    private static final String TAG = LogTagUtils.getTag(CrowdsourcingLocationListener.class);

    /**
     * The singleton instance
     */
    private static CrowdsourcingLocationListener instance;

    /**
     * The {@link PowerManager} used to acquire WakeLocks
     */
    private final PowerManager powerManager;

    /**
     * The internal {@link PowerManager.WakeLock}
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Flag indicating whether or not the App can acquire wakelocks
     */
    private final boolean hasWakeLockPermission;

    /**
     * The number of error callbacks received while a session was active
     */
    private int errorCount;

    /**
     * Flag indicating whether or not a crowdsourcing session is currently active
     */
    private boolean active;

    /**
     * The request parameters for the given request to be registered on the {@link LocationRequestRegistry}
     */
    private CrowdsourcingLocationRequest locationRequest;

    /**
     * Result of the capability check made on construction, required to request updates
     */
    private final boolean hasGyroscope;

    /**
     * Internal Class constructor
     * @param context The Android {@link Context}
     */
    protected CrowdsourcingLocationListener(Context context)
    {
        // Every later method fetches the context through AppContext.getContext(), so it is set up
        // here before anything else.
        AppContext.initialize(context);

        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Both capabilities are checked once, at construction; canRequestUpdates needs both of
        // them to be true.
        this.hasWakeLockPermission = ManifestValidator.hasPermission(context, Manifest.permission.WAKE_LOCK);
        this.hasGyroscope = ManifestValidator.hasSensor(context, Sensor.TYPE_GYROSCOPE);

        this.locationRequest = new CrowdsourcingLocationRequest();
    }

    /**
     * Getter for the singleton instance
     * @param context The Android {@link Context} to be used
     * @return the instance of {@link CrowdsourcingLocationListener}
     */
    public static CrowdsourcingLocationListener getInstance(Context context)
    {
        if(instance == null)
        {
            synchronized(CrowdsourcingLocationListener.class)
            {
                // Only the first caller's context builds the instance; contexts passed on later
                // calls are ignored.
                if(instance == null)
                {
                    instance = new CrowdsourcingLocationListener(context);
                }
            }
        }

        return instance;
    }

    public static void startCrowdsourcing(Context context){
        final CrowdsourcingLocationListener listener = CrowdsourcingLocationListener.getInstance(context);
        // Does nothing unless the crowdsourcing category is enabled and the gyroscope and wake
        // lock permission are both present.
        listener.requestPassiveUpdates();
    }

    public static boolean isCrowdsourcingEnabled(Context context){
        final CrowdsourcingLocationListener listener = CrowdsourcingLocationListener.getInstance(context);
        return listener.canRequestUpdates() && DevModeChecker.ErrorCategory.CROWDSOURCING.isEnabled();
    }

    /**
     * Gets a {@link SharedPreferences} object for saving data
     * @param context The {@link Context}
     * @return The {@link SharedPreferences}
     */
    private static SharedPreferences getPrefs(Context context)
    {
        // The only key stored in this file is "timestamp", the start time of the latest session.
        return context.getSharedPreferences("com.nornera.android.location.CSLocationListener", Context.MODE_PRIVATE);
    }

    /**
     * Registers this listener for passive updates when crowdsourcing is enabled and updates can be requested.
     */
    private void requestPassiveUpdates(){

        if(DevModeChecker.ErrorCategory.CROWDSOURCING.isEnabled() && canRequestUpdates()) {
            // Registering in passive mode is how a stopped session gives up active updates while
            // results keep arriving to trigger the next one.
            LocationRequestRegistry.register(AppContext.getContext(),
                    this,
                    locationRequest,
                    LocationRequestRegistry.RequestMode.PASSIVE);
        }
    }

    /**
     * Registers this listener for active updates when crowdsourcing is enabled and updates can be requested.
     */
    private void requestActiveUpdates(){

        if(DevModeChecker.ErrorCategory.CROWDSOURCING.isEnabled() && canRequestUpdates()) {
            LocationRequestRegistry.register(AppContext.getContext(),
                    this,
                    locationRequest,
                    LocationRequestRegistry.RequestMode.ACTIVE);
        }
    }

    private boolean canRequestUpdates(){
        return  hasGyroscope &&
                hasWakeLockPermission;
    }


    private synchronized void releaseWakeLock()
    {
        // Only a lock that is currently held is released, and any failure during release is
        // ignored.
        if(this.wakeLock != null && this.wakeLock.isHeld())
        {
            try
            {
                this.wakeLock.release();
            }
            catch(Throwable t)
            {
            }
        }
    }

    private synchronized void acquireWakeLock()
    {
        if(canRequestUpdates()){
            // Any previous lock is dropped first, so at most one lock created here is held at a
            // time.
            releaseWakeLock();
            long timeout = ConfigManager.
                    getCrowdSourcingConfig(AppContext.getContext()).getActiveTime();
            this.wakeLock =
                    this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Not reference counted, so one release frees the lock however often it was acquired.
            this.wakeLock.setReferenceCounted(false);
            try
            {
                // The timeout equals the session's active time, so the lock expires by itself even
                // if stopSession never runs.
                this.wakeLock.acquire(timeout);
            }
            catch(Throwable t)
            {
            }
        }
    }

    @Override
    public String getCategory()
    {
        return "crowdsourcing";
    }

    @Override
    public synchronized void onEvent(final int type,
                                     final Collection<SimpleGeofence> geofences,
                                     final LocationResult location)
    {
    	try
    	{
	        if (DevModeChecker.ErrorCategory.CROWDSOURCING.isEnabled()) {
                // Enter and dwell try to start a session, which checkAndStart still gates on the
                // inactive time; exit ends an active session; other transition types are ignored.
                switch (type) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                    {
                        if(!active){
                            checkAndStart();
                        }
                        break;
                    }
                    case Geofence.GEOFENCE_TRANSITION_EXIT: {
                        if (active && type == Geofence.GEOFENCE_TRANSITION_EXIT) {
                            stopSession();
                        }
                        break;
                    }
                }
	        }
    	}
    	catch(Throwable t)
    	{
    		// Any failure is reported and the listener is unregistered through uncaughtException.
    		uncaughtException(Thread.currentThread(), t);
    	}
    }
    
    public void saveTimestamp(Context context, long timestamp)
    {
        // apply() writes asynchronously; the in-memory value is what getLastTimestamp reads back
        // right away.
        getPrefs(context).edit().putLong("timestamp", timestamp).apply();
    }

    @Override
    public synchronized void onLocationError(final LocationError error,
            					 final ObjectRegistry registry)
    {
        // Errors outside a session are ignored; the count is reset to zero each time a session
        // starts.
        if (active)
        {
            this.errorCount++;

            // Ends the session once its active time has run out or on the third error, for example
            // when errorCount goes from 2 to 3.
            if (isStopDue())
            {
                stopSession();
            } else if(this.errorCount >= 3){
                stopSession();
            }
        }
    }

    @Override
    public synchronized void onLocationResult(final LocationResult location, final ObjectRegistry registry)
    {
    	try
    	{
	    	// Only results that ask for crowdsourcing can start a session; checkAndStart also
	    	// stops an overdue one.
	    	if(DevModeChecker.ErrorCategory.CROWDSOURCING.isEnabled() && location.isNeedsCrowdsourcing())
	    	{
	    		checkAndStart();
	    	}
    	}
    	catch(Throwable t)
    	{
    		uncaughtException(Thread.currentThread(), t);
    	}
    }

    public void startSession()
    {
    	try {
	        synchronized (this) {
	            // The active flag is set before the wake lock and active registration, so a
	            // repeated call finds it set and does nothing.
	            if (!active) {
	                //the session is starting
	                this.active = true;
	                this.errorCount = 0;
	                // This saved start time is what both isStartDue and isStopDue measure against.
	                saveTimestamp(AppContext.getContext(), System.currentTimeMillis());
	                this.acquireWakeLock();

                    requestActiveUpdates();
	            }
	        }
    	} catch(Throwable t){
    		uncaughtException(Thread.currentThread(), t);
    	}
    }

    /**
     * Ends the current CS session, if one is active, and returns to passive updates.
     */
    public synchronized void stopSession()
    {
    	try {
	    	// Does nothing when no session is running, so the stop task, a geofence exit and the
	    	// error path can all call it safely.
	    	if (active)
	        {
	            //the session is ending
	            this.active = false;
	
	            this.releaseWakeLock();

                requestPassiveUpdates();
	        }
    	} catch(Throwable t){
    		uncaughtException(Thread.currentThread(), t);
    	}
    }

    protected long getLastTimestamp(Context context)
    {
        // A missing value reads as 0, so on first use the elapsed time is the whole epoch time and
        // a start is due at once.
        return getPrefs(context).getLong("timestamp", 0);
    }

    public synchronized void checkAndStart()
    {
        if (!active && isStartDue())
        {
            // The stop task's delay is the same active time used for the wake lock timeout; with
            // an active time of 60000 the session is stopped 60000 ms after it starts.
            long timeout = ConfigManager.
                    getCrowdSourcingConfig(AppContext.getContext()).getActiveTime();
            startSession();

            TaskScheduler.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    // A session that was already stopped by other means is left untouched.
                    if (active)
                    {
                    	try
                    	{
                    		stopSession();
                    	}
                    	catch(Throwable t)
                    	{
                    		uncaughtException(Thread.currentThread(), t);
                    	}
                    }
                }
            }, timeout, TimeUnit.MILLISECONDS);
        }
        else if (this.active && this.errorCount >= 3)
        {
            stopSession();
        }
        else if (this.active && this.isStopDue())
        {
            stopSession();
        }
    }

    protected boolean isStartDue()
    {
        // Example: with an inactive time of 3600000 and a session that started two hours ago,
        // 7200000 > 3600000, so a new start is due.
        return System.currentTimeMillis() - getLastTimestamp(AppContext.getContext()) >
                ConfigManager.getCrowdSourcingConfig(AppContext.getContext()).getInactiveTime();
    }

    protected boolean isStopDue()
    {
        // Measured from the same saved start time as isStartDue, but compared against the active
        // time.
        return System.currentTimeMillis() - getLastTimestamp(AppContext.getContext()) >
                ConfigManager.getCrowdSourcingConfig(AppContext.getContext()).getActiveTime();
    }

    @Override
    public String toString()
    {
        return "CrowdSourcingLocationListener";
    }

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		ErrorReporter.reportError(TAG, ex, DevModeChecker.ErrorCategory.CROWDSOURCING);
		// After this the listener gets no further updates until it is registered again, for
		// example through startCrowdsourcing.
		LocationRequestRegistry.unregister(AppContext.getContext(), this);
		releaseWakeLock();
	}
}
