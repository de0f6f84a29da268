/*
 * Runs as an Android service that turns incoming intents into calls on a LocationServiceManager.
 * onCreate starts a MessageHandlerThread and builds the manager around it. onStartCommand posts
 * each non-null intent to that handler, and onHandleIntent then dispatches on the intent's action.
 * When an intent is handled while the LOCATION error category is off, or when an error reaches
 * uncaughtException, the service disables itself through LocationServiceController and stops the
 * manager. Errors are reported through ErrorReporter instead of escaping the lifecycle callbacks.
 */
package com.nornera.android;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nornera.android.core.communication.AuthenticationBase;
import com.nornera.android.location.LocationServiceController;
import com.nornera.android.location.LocationServiceManager;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.private_.ConfigProvider;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.PowerMode;
import com.nornera.android.private_.MessageHandlerThread;
import com.nornera.android.private_.CommonUtils;

@SuppressLint("Registered")
public final class NorneRaService extends Service implements Thread.UncaughtExceptionHandler
{

    private static final String TAG = LogTagUtils.getTag(NorneRaService.class);

    /**
     * Set in onCreate; it stays null if construction there fails, and uncaughtException swallows
     * the failure that this causes.
     */
    private LocationServiceManager mServiceManager;

    private MessageHandlerThread mMessageHandler;

    /**
     * Any Exception thrown here is caught by the runnable in onStartCommand and passed to
     * uncaughtException.
     */
    private void onHandleIntent(Intent intent) throws Exception
    {
        // The LOCATION category gates all work: when it is off, every intent, whatever its action,
        // disables the service and stops the manager.
        if(DevModeChecker.ErrorCategory.LOCATION.isEnabled())
        {
            String messageId = intent.getAction();
            // A null action skips the switch and only refreshes the schedule. Actions that match
            // no case fall through the switch and do nothing.
            if(messageId != null)
            {
                switch(messageId)
                {
                    case "in.ubee.service.request_location":
                        // In both location cases, ensureStarted is called before any request or
                        // mode change reaches the manager.
                        mServiceManager.ensureStarted();
                        // The advertisement flag defaults to false when the extra is missing.
                        boolean advertise = intent.getBooleanExtra("service.advertisement.request_message_tag", false);
                        mServiceManager.prepareRequest();
                        mServiceManager.requestLocation(advertise);
                        break;
                    case "in.ubee.service.location.register":
                        mServiceManager.ensureStarted();
                        // A missing extra casts to null, and null is not POWER_SAVING. For
                        // example, a null type calls setRegistrationMode(null) and then
                        // startActiveUpdates. Only POWER_SAVING leads to refreshSchedule.
                        PowerMode type = (PowerMode) intent.getSerializableExtra("in.ubee.service.location.register_type");
                        mServiceManager.setRegistrationMode(type);
                        if(type != PowerMode.POWER_SAVING) mServiceManager.startActiveUpdates();
                        else mServiceManager.refreshSchedule();
                        break;
                    case "in.ubee.service.update.extras":

                        break;
                    case "in.ubee.service.location.extras_location_goals":

                        break;
                    case "in.ubee.message.wifi_unavailable":
                        // An extra of any other type throws ClassCastException, which reaches
                        // uncaughtException. The token is checked and stored before the schedule
                        // is refreshed and the controller re-enabled.
                        AuthenticationBase auth = (AuthenticationBase) intent.getSerializableExtra("in.ubee.service.authentication_token");
                        CommonUtils.checkNotNull(auth, "Location client Identification");
                        ConfigProvider.setAuthentication(auth);
                        mServiceManager.refreshSchedule();
                        LocationServiceController.enable(this);
                        break;
                    case "in.ubee.service.stop":
                        mServiceManager.stop();
                        break;
                }
            }
            else mServiceManager.refreshSchedule();
        }
        else
        {
            LocationServiceController.disable(this);
            mServiceManager.stop();
        }
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // The handler thread is started before the manager that uses it is built. A failure
            // here is reported instead of crashing the process.
            mMessageHandler = new MessageHandlerThread("NorneRa Service", this);
            mMessageHandler.start();
            mServiceManager = new LocationServiceManager(this, mMessageHandler);
        }
        catch(Throwable t)
        {
            uncaughtException(Thread.currentThread(), t);
        }
    }

    @Override
    public void onDestroy()
    {
        // Failures while quitting the thread or notifying the controller are reported, so
        // super.onDestroy still runs.
        try
        {
            if(mMessageHandler != null) mMessageHandler.quit();
            LocationServiceController.onServiceDestroyed(getApplicationContext());
        }
        catch(Throwable t)
        {
            uncaughtException(Thread.currentThread(), t);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // The work is posted to the handler instead of running inside this callback. A null intent
        // is dropped.
        mMessageHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(intent != null)
                    try
                    {
                        onHandleIntent(intent);
                    }
                    catch(Exception e)
                    {
                        uncaughtException(Thread.currentThread(), e);
                    }
            }
        });

        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Errors are reported under the LOCATION category, then the code tries to shut location
        // work down. Anything that shutdown throws, including the failure from a null manager
        // after a failed onCreate, is swallowed, so this handler itself never throws.
        ErrorReporter.reportError(TAG, ex, DevModeChecker.ErrorCategory.LOCATION);
        try
        {
            LocationServiceController.disable(this);
            mServiceManager.stop();
        }
        catch(Throwable ignored)
        {
        }
    }

}
