/*
 * Checks that the host app is set up for the SDK: the device API level, registration credentials
 * for ads and maps, manifest permissions and components, and classes from required libraries. The
 * SDK and registration checks throw InvalidAndroidSDKVersion or UnauthorizedException. The
 * manifest and library checks instead log through NorneRaLogger and flag a DevModeChecker error
 * category, rather than throwing. checkManifest runs the permission, service and activity checks
 * in that order; the has and is methods return booleans for callers to act on.
 */
package com.nornera.android.private_;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.webkit.URLUtil;

import com.nornera.android.NorneRaReceiver;
import com.nornera.android.NorneRaService;
import com.nornera.android.ads.AdActivity;
import com.nornera.android.core.communication.AuthenticationBase;
import com.nornera.android.core.communication.OAuthCredentials;
import com.nornera.android.exception.InvalidAndroidSDKVersion;
import com.nornera.android.log.NorneRaLogger;

import java.util.List;
import java.util.Locale;

public final class ManifestValidator
        extends CommonUtils
{
    /**
     * A missing entry here is logged as an error and flags the SDK category whatever isError says.
     * The Wi-Fi and location permissions are handled separately after these.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.INTERNET,
                                                                      Manifest.permission.ACCESS_NETWORK_STATE,};

    /**
     * The minimum is ICE_CREAM_SANDWICH (API 14). Below it the message gives both levels, e.g.
     * Minimum: 14, Current 10.
     */
    public static void checkSdkVersion()
            throws InvalidAndroidSDKVersion
    {
        if (!isSdkVersionSupported())
        {
            String errorMessage = String.format(Locale.US, "This device SDK version is below the minimum required " +
                                                           "version. Minimum: %s, Current %s",
                                                Build.VERSION_CODES.ICE_CREAM_SANDWICH,
                                                Build.VERSION.SDK_INT);
            throw new InvalidAndroidSDKVersion(errorMessage);
        }
    }

    /**
     * Checks the SDK level first, so an old device gets InvalidAndroidSDKVersion even when ads are
     * registered. It then requires a non-empty app id in the ads authentication from
     * ConfigProvider.
     */
    public static void checkAdsRegistration(Context context)
            throws InvalidAndroidSDKVersion, UnauthorizedException
    {
        checkSdkVersion();

        if (!isAdsRegistered(context))
        {
            throw new UnauthorizedException("You must register your application for ads before using this service");
        }
    }

    /**
     * Checks if the Android Manifest contains a {@link com.nornera.android.NorneRaService} component declared.
     * If the component is not found, logs an error or a warning.
     */
    public static void checkServiceDeclared(Context context, boolean isError)
    {
        boolean hasServiceDeclared = hasNorneRaService(context);

        if (!hasServiceDeclared)
        {
            if (isError)
            {
                // Only the required case flags the SDK category; the optional case only warns.
                DevModeChecker.ErrorCategory.SDK.flagError();
                NorneRaLogger.logError("Missing required Service: " +
                                           NorneRaService.class.getName() +
                                           ". It's required to include the service in your AndroidManifest file");
            }
            else
            {
                NorneRaLogger.logWarning("Missing optional Service: " +
                                             NorneRaService.class.getName() +
                                             ". It's recommended to include the service in your AndroidManifest file for better performance");
            }
        }
    }

    /**
     * isError decides whether a missing service, Wi-Fi permission or location permission counts as
     * an error; the INTERNET and network-state checks ignore it. Passing false for checkAdActivity
     * skips the activity lookup entirely.
     */
    public static void checkManifest(Context context, boolean isError, boolean checkAdActivity)
    {
        checkPermissions(context, isError);

        checkServiceDeclared(context, isError);

        checkAdActivity(context, checkAdActivity);
    }

    /**
     * Valid when the authentication is non-null and its app id is not empty, using the isEmpty
     * inherited from CommonUtils; the SDK level is checked first.
     */
    public static void checkAppRegistration(AuthenticationBase authentication)
            throws UnauthorizedException, InvalidAndroidSDKVersion
    {
        checkSdkVersion();

        if (!isAppRegistrationValid(authentication))
        {
            throw new UnauthorizedException("You must register your application with an id before using this service");
        }
    }

    /**
     * Needs both a non-empty app id and a non-empty app secret, so credentials holding only an id
     * are rejected.
     */
    public static void checkClientRegistration(OAuthCredentials credentials)
            throws UnauthorizedException, InvalidAndroidSDKVersion
    {
        checkSdkVersion();

        if (!isClientRegistrationValid(credentials))
        {
            throw new UnauthorizedException("You must register your application with an id before using this service");
        }
    }

    /**
     * True when the device reports a default sensor of the given type, such as
     * Sensor.TYPE_ACCELEROMETER.
     */
    public static boolean hasSensor(Context context, int sensor)
    {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor defaultSensor = sensorManager.getDefaultSensor(sensor);

        return (defaultSensor != null);
    }

    /**
     * Checks is the application package has some permission
     *
     * @param permission permission name
     *
     * @return true if the permission is granted for the current application
     */
    public static boolean hasPermission(Context context, String permission)
    {
        // checkCallingOrSelfPermission also counts the caller's grants while handling an IPC call,
        // not only this app's own.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isHttpOrHttpsUrl(String url)
    {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    /**
     * Logs every missing permission rather than stopping at the first, so one run lists all the
     * manifest gaps.
     */
    public static void checkPermissions(Context context, boolean isError)
    {
        for (String permission : REQUIRED_PERMISSIONS)
        {
            if (!hasPermission(context, permission))
            {
                DevModeChecker.ErrorCategory.SDK.flagError();
                NorneRaLogger.logError("Missing required permission: " + permission +
                                           ". It's required to include the permission in your AndroidManifest file");
            }
        }

        if (!hasWifiStatePermission(context))
        {
            if (isError)
            {
                NorneRaLogger.logError("Missing required permission: " + Manifest.permission.ACCESS_WIFI_STATE +
                                           ". It's required to include the permission in your AndroidManifest file");
                DevModeChecker.ErrorCategory.SDK.flagError();
            }
            else
            {
                NorneRaLogger.logWarning("Missing optional permission: " +
                                             Manifest.permission.ACCESS_WIFI_STATE +
                                             ". It's recommended to include the permission in your AndroidManifest file for better performance");
            }
        }

        if (!hasChangeWifiStatePermission(context))
        {
            if (isError)
            {
                NorneRaLogger.logError("Missing required permission: " +
                                           Manifest.permission.CHANGE_WIFI_STATE +
                                           ". It's required to include the permission in your AndroidManifest file");
                DevModeChecker.ErrorCategory.SDK.flagError();
            }
            else
            {
                NorneRaLogger.logWarning("Missing optional permission: " +
                                             Manifest.permission.CHANGE_WIFI_STATE +
                                             ". It's recommended to include the permission in your AndroidManifest file for better performance");
            }
        }

        // From API 23 (M) location is a runtime permission, so a missing grant there need not mean
        // a missing manifest entry. The check runs only below M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Either location permission is enough; the message names both.
            if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) && !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                if (isError)
                {
                    NorneRaLogger.logError("Missing optional permission: " +
                                               Manifest.permission.ACCESS_FINE_LOCATION +
                                               " | " +
                                               Manifest.permission.ACCESS_COARSE_LOCATION +
                                               ". It's recommended to include either permission in your AndroidManifest file");
                    DevModeChecker.ErrorCategory.SDK.flagError();
                }
                else
                {
                    NorneRaLogger.logWarning("Missing optional permission: " +
                                                 Manifest.permission.ACCESS_FINE_LOCATION +
                                                 " | " +
                                                 Manifest.permission.ACCESS_COARSE_LOCATION +
                                                 ". It's recommended to include either permission in your AndroidManifest file for better performance");
                }
            }
        }
    }

    /**
     * Equal to ICE_CREAM_SANDWICH counts as supported.
     */
    public static boolean isSdkVersionSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Reads the ads authentication from ConfigProvider and applies the app-id rule; a null
     * authentication counts as unregistered.
     */
    public static boolean isAdsRegistered(Context context)
    {
        return isAppRegistrationValid(ConfigProvider.getAdsAuthentication(context));
    }

    public static boolean isAppRegistrationValid(AuthenticationBase authentication)
    {
        return authentication != null && !isEmpty(authentication.getAppId());
    }

    public static boolean isClientRegistrationValid(OAuthCredentials credentials)
    {
        return credentials != null &&
               !isEmpty(credentials.getAppId()) &&
               !isEmpty(credentials.getAppSecret());
    }

    /**
     * Probes each library by loading one of its classes by name. Both probes run on every call,
     * and each missing library is logged and flags the SDK category.
     */
    public static void checkLibraries()
    {
        try
        {
            Class.forName("android.support.v4.util.LruCache");
        }
        catch (ClassNotFoundException e)
        {
            NorneRaLogger.logError("Configuration error: Missing required library 'Android Support v4'");
            DevModeChecker.ErrorCategory.SDK.flagError();
        }

        try
        {
            Class.forName("com.google.protobuf.GeneratedMessage");
        }
        catch (ClassNotFoundException e)
        {
            NorneRaLogger.logError("Configuration error: Missing required library 'Protocol Buffers'");
            DevModeChecker.ErrorCategory.SDK.flagError();
        }
    }

    /**
     * Maps use client credentials, so both the app id and the secret must be present; this is
     * checked after the SDK level.
     */
    public static void checkMapsRegistration(Context context)
            throws InvalidAndroidSDKVersion, UnauthorizedException
    {
        checkSdkVersion();

        if (!isClientRegistrationValid(ConfigProvider.getMapsAuthentication(context)))
        {
            throw new UnauthorizedException("You must register your application for maps before using this service");
        }
    }

    /**
     * Compares each declared activity name exactly with AdActivity's class name, so a subclass or
     * an alias does not count; a failed package lookup ends the check without logging. A missing
     * activity flags the ADS category rather than SDK.
     */
    private static void checkAdActivity(final Context context, final boolean checkAdActivity)
    {
        if (checkAdActivity)
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;
            try
            {
                // GET_ACTIVITIES is needed for packageInfo.activities to be filled in.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (packageInfo.activities == null)
                {
                    return;
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return;
            }
            boolean found = false;
            for (ActivityInfo activity : packageInfo.activities)
            {
                if (AdActivity.class.getName().equals(activity.name))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                DevModeChecker.ErrorCategory.ADS.flagError();
                NorneRaLogger.logError("Missing required Activity: " +
                                           AdActivity.class.getName() +
                                           ". Have you declared the AdActivity in your AndroidManifest file?");
            }
        }
    }

    /**
     * Verifies if the application is properly registered for ads and maps
     *
     * @return true if it is not registered for both
     */
    public static boolean isUnregistered(Context context)
    {

        // Ads with an app id but no maps credentials gives false; the result is true only when
        // neither registration is valid.
        return !isAppRegistrationValid(ConfigProvider.getAdsAuthentication(context)) && !isClientRegistrationValid(ConfigProvider.getMapsAuthentication(context));
    }

    /**
     * Checks if an NorneRaService service has been declared. This resolves the intent using the classes context
     *
     * @return true if an NorneRaService service is declared, false otherwise
     */
    public static boolean hasNorneRaService(Context context)
    {
        // An explicit intent for NorneRaService resolves only when this package's manifest
        // declares that component, so an empty list means the service is not declared.
        Intent serviceIntent = new Intent(context, NorneRaService.class);
        List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(
                serviceIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return intentServices.size() > 0;
    }

    /**
     * Used by checkPermissions, where a missing grant is an error or a warning depending on
     * isError.
     */
    public static boolean hasWifiStatePermission(Context context)
    {
        return hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static boolean hasChangeWifiStatePermission(Context context)
    {
        return hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE);
    }

    /**
     * Returns true only when exactly one receiver resolves and its declared class is
     * NorneRaReceiver itself, not a subclass.
     */
    public static boolean checkReceiver(Context context)
    {
        // hasError gathers the outcome of the three cases below so that a single boolean is
        // returned after exactly one message has been logged.
        boolean hasError = false;

        List<ResolveInfo> broadcastReceivers = context.getPackageManager()
                                                      .queryBroadcastReceivers(new Intent(context,
                                                                                          NorneRaReceiver.class),
                                                                               PackageManager.GET_INTENT_FILTERS);

        final int size = broadcastReceivers.size();
        if (size == 0)
        {
            NorneRaLogger.logError("com.nornera.android.NorneRaReceiver receiver not found. Did you declared the NorneRaReceiver in your AndroidManifest file?");
            hasError = true;
        }
        else if (size == 1)
        {

            ResolveInfo receiver = broadcastReceivers.get(0);

            String receiverName = receiver.activityInfo.name;

            try
            {
                // Loads the declared name, so a misspelled or absent class lands in
                // ClassNotFoundException with its own message. An exact equals test rejects
                // subclasses.
                Class<?> receiverClass = Class.forName(receiverName);
                if (!NorneRaReceiver.class.equals(receiverClass))
                {
                    NorneRaLogger.logError(receiverName + " must be of type com.nornera.android.NorneRaReceiver. Fix it and good luck!");
                    hasError = true;
                }

            }
            catch (ClassNotFoundException e)
            {
                NorneRaLogger.logError(receiverName + " not found. Check the name of the NorneRaReceiver declared in your AndroidManifest file.");
                hasError = true;
            }

        }
        else
        {
            NorneRaLogger.logError("There is more than one NorneRaReceiver declared in your AndroidManifest file for the same intent filter.");
            hasError = true;
        }

        return !hasError;
    }

    public static boolean hasVibratePermission(Context context)
    {
        // Same test as hasPermission, applied to VIBRATE.
        return context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteExternalStoragePermission(Context context)
    {
        // From API 23 this also needs a runtime grant, so false can mean the user has not granted
        // it yet.
        return context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}
