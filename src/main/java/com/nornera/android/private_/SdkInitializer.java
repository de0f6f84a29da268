/*
 * Starts the SDK and records which context it was started with. initialize resets the readiness
 * flags, runs the setup checks, stores the ads and maps credentials, and only then marks
 * everything ready. After that it loads configs, uploads stored errors, schedules analytics
 * uploads and starts location services, plus crowdsourcing when it is enabled. ensureInitialized
 * re-runs this with the stored options when the application context differs from the one recorded.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.ads.geofencing.GeofencingController;
import com.nornera.android.core.communication.AdsAuthentication;
import com.nornera.android.location.LocationServiceController;
import com.nornera.android.log.AdsAnalyticsLogger;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.log.NorneRaLogger;

/**
 * Starts the SDK from its options: checks the app's setup, stores the credentials and marks the
 * modules ready. Nothing here throws to the app.
 */
public final class SdkInitializer
{
    private static final String logTag = LogTagUtils.getTag(SdkInitializer.class);

    /**
     * The context passed to the last initialize call, compared by identity in ensureInitialized.
     */
    private static Context initializedContext;

    /**
     * Both methods lock on the class, so the check in ensureInitialized and a running initialize
     * cannot interleave.
     */
    public static synchronized void initialize(Context context, NorneRaOptions options,
                                               DevModeChecker.ErrorCategory category)
    {
        try
        {
            // It is recorded before any step runs. A failed initialize therefore still counts as
            // done for this context, and ensureInitialized will not retry it.
            initializedContext = context;
            AppContext.initialize(context);
            DevModeChecker.ErrorCategory.resetAll();

            // Any of these checks may throw, which skips setAllReady and every later step.
            ManifestValidator.checkSdkVersion();
            ManifestValidator.checkManifest(context, true, true);
            ManifestValidator.checkLibraries();
            ManifestValidator.checkReceiver(context);

            ConfigProvider.setAuthentication(new AdsAuthentication(context, options.getAdsKey()));
            ConfigProvider.getMapsAuthentication(context)
                          .setCredentials(context, options.getMapsKey(), options.getMapsSecret());

            DevModeChecker.ErrorCategory.setAllReady();

            ErrorReporter.getInstance(context);
            ConfigManager.loadConfigs(context, null);
            ErrorReporter.uploadStoredErrors(context, null);
            AdsAnalyticsLogger.scheduleUpload(context, null);
            LocationServiceController.start(context);
            if (CrowdsourcingLocationListener.isCrowdsourcingEnabled(context))
            {
                CrowdsourcingLocationListener.startCrowdsourcing(context);
                GeofencingController.addListener(context, CrowdsourcingLocationListener.getInstance(context));
            }
        }
        catch (Throwable e)
        {
            // Even Errors are caught here, so the app only sees the flagged category and a logged
            // warning.
            category.flagError();
            NorneRaLogger.logWarningWithError("NorneRa initialization has failed", e);
        }
    }

    /**
     * Initialises from the stored options when this process has not been initialised yet, as after
     * a restart.
     */
    public static synchronized void ensureInitialized(Context context, DevModeChecker.ErrorCategory category)
    {
        // The context is normalised to the application context, so calls from different activities
        // match the stored one.
        Context appContext = context.getApplicationContext();
        if (initializedContext != appContext)
        {
            initialize(appContext, NorneRaOptions.getInstance(appContext), category);
        }
    }
}
