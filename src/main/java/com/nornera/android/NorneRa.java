package com.nornera.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.nornera.android.ads.core.AdRequestHelper;
import com.nornera.android.ads.notification.NotificationAdManager;
import com.nornera.android.ads.notification.NotificationAdRequest;
import com.nornera.android.ads.notification.NotificationAdResponse;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.listeners.CategoriesRequestListener;
import com.nornera.android.core.communication.listeners.ImageRequestListener;
import com.nornera.android.core.communication.listeners.RetailMapImageRequestListener;
import com.nornera.android.core.communication.listeners.RetailMapsRequestListener;
import com.nornera.android.core.communication.listeners.RetailsRequestListener;
import com.nornera.android.core.communication.listeners.StoresRequestListener;
import com.nornera.android.core.permissions.PermissionsListener;
import com.nornera.android.core.permissions.PermissionsManager;
import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.exception.util.ExceptionMapping;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.models.Category;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.android.private_.CoarseLocationRequest;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.FineLocationRequest;
import com.nornera.android.private_.LocationRequestRegistry;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.RetailService;
import com.nornera.android.private_.SdkInitializer;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.List;
import java.util.Locale;

/**
 * <p>Entry point of the SDK: initialization, notification ads, location, permissions and
 * retail requests.</p>
 */
public final class NorneRa {

    private NorneRa() {
    }

    /**
     * Discards the notification with the given id.
     *
     * @param id the notification's id
     * @return false if there was an error, true otherwise
     */
    public static boolean discardNotificationById(Context context, String id) {
        // Each notification call goes through the manager instance for this context.
        return NotificationAdManager.getInstance(context).discardNotification(id);
    }

    /**
     * Retrieves the notification with the given id.
     *
     * @param id of the notification to be returned
     * @return the notification instance
     */
    public static NotificationAdResponse getNotificationById(Context context, String id) {
        return NotificationAdManager.getInstance(context).getNotification(id);
    }

    /**
     * <p>Initializes the SDK with the given NorneRaOptions object.</p>
     *
     * @param context a Context object
     * @param options an NorneRaOptions object
     */
    public static void init(@NonNull Context context, NorneRaOptions options) {
        // The application context is passed on, so the SDK does not keep a reference to an
        // Activity.
        SdkInitializer.initialize(context.getApplicationContext(), options, DevModeChecker.ErrorCategory.SDK);
    }

    /**
     * Checks if the Notification Ads module is enabled.
     *
     * @param context the context the SDK is running in
     * @return true if the Notification Ads module is enabled, false otherwise
     */
    public static boolean isNotificationAdEnabled(Context context) {
        return NotificationAdManager.isEnabled(context);
    }

    /**
     * Removes LocationListeners registered with {@link #requestMapsLocationUpdates(Context, LocationListener)}.
     *
     * @param context  a Context object
     * @param listener the user's listener
     */
    public static void removeMapsLocationUpdates(Context context, com.nornera.android.location.listeners.LocationListener listener) {
        LocationRequestRegistry.unregister(context, listener);
    }

    /**
     * Requests all available Ad Categories
     *
     * @param context  the {@link Context} in which the request is executed on
     * @param locale   the language and country used
     * @param listener the listener that will handle callbacks for the result
     * @see com.nornera.android.core.communication.listeners.CategoriesRequestListener
     */
    public static void requestAdsCategories(Context context, Locale locale, final CategoriesRequestListener listener) {
        // Both the success and the error callback are posted to the main thread. The listener is
        // therefore never called on the request's worker thread.
        AdRequestHelper.requestCategories(context, locale, new ResultListener<List<Category>>() {
            @Override
            public void onSuccess(final List<Category> categories) {
                TaskScheduler.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestFinished(categories);
                    }
                });
            }

            @Override
            public void onError(final NorneRaException exception) {
                TaskScheduler.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Internal exceptions are mapped to the public exception type before they
                        // reach the listener.
                        listener.onRequestFailed(ExceptionMapping.parseException(exception));
                    }
                });
            }
        });
    }

    /**
     * Requests the coarse location permission.
     *
     * @param activity      Activity instance to start the permission request.
     * @param checkAutoHide Whether or not to check if the permission was "auto hidden".
     */
    public static void requestCoarseLocationPermission(Activity activity, boolean checkAutoHide) {
        // Behaves the same as requestLocationPermission; both delegate to the same call.
        LocationRequestRegistry.requestLocationPermission(activity, checkAutoHide);
    }

    /**
     * Requests the device location once.
     *
     * @param context  context used to instantiate each service
     * @param listener listener to be notified when result is available
     */
    public static void requestLocation(Context context, com.nornera.android.location.listeners.LocationListener listener) {
        // A one-shot, untagged coarse-location request.
        LocationRequestRegistry.registerUntagged(context, listener, new CoarseLocationRequest());
    }

    /**
     * Requests the location permission.
     *
     * @param activity      Activity instance to start the permission request.
     * @param checkAutoHide Whether or not to check if the permission was "auto hidden".
     */
    public static void requestLocationPermission(Activity activity, boolean checkAutoHide) {
        LocationRequestRegistry.requestLocationPermission(activity, checkAutoHide);
    }

    /**
     * Requests the map image of a given Retail (identified by {@code retailId}) at
     * the specified {@link Context}.
     *
     * @param context    the {@link Context} in which the request is executed on
     * @param retailId   an identifier of a Retail owner of the map images
     * @param mapId      an identifier for a map whose image is wanted
     * @param showLoader whether or not to show a loader during the request
     * @param listener   the listener that will handle callbacks for the result
     * @return a {@link Request} to be canceled by the user, if wanted
     * @see com.nornera.android.core.communication.listeners.RetailMapImageRequestListener
     * @see MapSvgObject
     */
    public static Request requestMapImage(Context context, String retailId, String mapId,
                                          boolean showLoader, final RetailMapImageRequestListener listener) {

        // The returned Request can be used to cancel, but the listener callbacks are still posted
        // to the main thread.
        return RetailService.requestMapImage(context, retailId, mapId, showLoader, new ResultListener<MapSvgObject>() {
            @Override
            public void onSuccess(final MapSvgObject map) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFinished(map);
                    }
                });
            }

            @Override
            public void onError(final NorneRaException exception) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFailed(ExceptionMapping.parseException(exception));
                    }
                });
            }
        });
    }

    /**
     * Requests the map image of a given Retail (identified by {@code retailId}) at
     * the specified {@link Context}.
     * <p>Calls {@link NorneRa#requestMapImage(Context, String, String, boolean, RetailMapImageRequestListener)}
     * with the param {@code showLoader} as {@code true}</p>
     *
     * @param context  the {@link Context} in which the request is executed on
     * @param retailId an identifier of retail to be requested
     * @param mapId    an identifier for a map whose image is wanted
     * @param listener the listener that will handle callbacks for the result
     * @return a {@link Request} to be canceled by the user, if wanted
     * @see com.nornera.android.core.communication.listeners.RetailMapImageRequestListener
     * @see MapSvgObject
     */
    public static Request requestMapImage(Context context, String retailId, String mapId,
                                          RetailMapImageRequestListener listener) {
        // Defaults showLoader to true.
        return NorneRa.requestMapImage(context, retailId, mapId, true, listener);
    }

    /**
     * Requests the {@link List list} of {@link RetailMap maps} for the {@link Retail} identified by {@code retailId} at
     * the specified {@link Context}.
     *
     * @param context  the {@link Context} in which the request is executed on
     * @param retailId an identifier of a retail to be requested
     * @param listener the listener that will handle callbacks for the result
     * @return a {@link Request} to be canceled by the user, if wanted
     * @see com.nornera.android.core.communication.listeners.RetailMapsRequestListener
     * @see RetailMap
     */
    public static Request requestMaps(Context context, String retailId, final RetailMapsRequestListener listener)
            throws NorneRaAPIException {
        // The result, whether a list or an error, is delivered on the main thread.
        return RetailService.requestMaps(context, retailId, new ResultListener<List<RetailMap>>() {

            @Override
            public void onError(final NorneRaException exception) {
                TaskScheduler.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestFailed(ExceptionMapping.parseException(exception));
                    }
                });
            }

            @Override
            public void onSuccess(final List<RetailMap> maps) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFinished(maps);
                    }
                });
            }
        });
    }

    /**
     * Requests the device location once, for maps.
     *
     * @param context  a Context object
     * @param listener listener to be notified when result is available
     */
    public static void requestMapsLocation(Context context, LocationListener listener) {
        // Map requests use fine location, while requestLocation uses coarse.
        LocationRequestRegistry.registerUntagged(context, listener, new FineLocationRequest());
    }

    /**
     * Requests location updates for maps.
     *
     * @param context  a Context object
     * @param listener listener to be notified when results are available
     */
    public static void requestMapsLocationUpdates(Context context, LocationListener listener) {
        // Registers for repeated fine-location updates.
        LocationRequestRegistry.registerUpdates(context, listener, new FineLocationRequest());
    }

    /**
     * <p>Requests the given permissions. The result will be provided to the listener.</p>
     *
     * @param activity      Activity instance to start the permission request.
     * @param permissions   The Strings containing the wished permissions.
     * @param checkAutoHide Whether or not to check if the permission was "auto hidden".
     * @param listener      Interface that provide callbacks from permissions requests.
     */
    public static void requestPermissions(Activity activity, String[] permissions, boolean checkAutoHide, PermissionsListener listener) {
        // Delegates to the PermissionsManager singleton.
        PermissionsManager.getInstance().requestPermissions(activity, permissions, checkAutoHide, listener);
    }

    /**
     * Requests the {@link Bitmap} for the {@link Retail} identified by {@code retailId} at
     * the specified {@link Context}.
     *
     * @param context    the {@link Context} in which the request is executed on
     * @param retailId   an identifier of retail to be requested
     * @param showLoader whether or not to show a loader during the request
     * @param listener   the listener that will handle callbacks for the result
     * @return a {@link Request} to be canceled by the user, if wanted
     * @see com.nornera.android.core.communication.listeners.ImageRequestListener
     */
    public static Request requestRetailImage(Context context, String retailId, boolean showLoader, final ImageRequestListener listener) {

        // The bitmap is handed to the listener on the main thread.
        return RetailService.requestRetailImage(context, retailId, showLoader, new ResultListener<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap image) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFinished(image);
                    }
                });
            }

            @Override
            public void onError(final NorneRaException exception) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFailed(ExceptionMapping.parseException(exception));
                    }
                });
            }
        });
    }

    /**
     * Requests the {@link Bitmap} for the {@link Retail} identified by {@code retailId} at
     * the specified {@link Context}.
     * <p>Calls {@link NorneRa#requestRetailImage(Context, String, boolean, ImageRequestListener)}
     * with the param {@code showLoader} as {@code true}</p>
     *
     * @param context   the {@link Context} in which the request is executed on
     * @param retailId  an identifier of a Retail image to be requested
     * @param listener  the listener that will handle callbacks for the result
     * @return a {@link Request} to be canceled by the user, if wanted
     * @see com.nornera.android.core.communication.listeners.ImageRequestListener
     */
    public static Request requestRetailImage(Context context, String retailId, ImageRequestListener listener) {
        // Defaults showLoader to true.
        return requestRetailImage(context, retailId, true, listener);
    }

    /**
     * Requests the {@link Retail}'s thumbNail image identified by {@code retailId} at the
     * specified {@link Context}.
     * <p>Calls {@link NorneRa#requestRetailImageThumbnail(Context, String, boolean, ImageRequestListener)}
     * with the param {@code showLoader} as {@code true}</p>
     *
     * @param context   the {@link Context} in which the request is executed on
     * @param retailId  an identifier of a Retail image to be requested
     * @param listener  the listener that will handle callbacks for the result
     * @return a {@link Request} to be canceled by the user, if wanted
     * @see com.nornera.android.core.communication.listeners.ImageRequestListener
     */
    public static Request requestRetailImageThumbNail(Context context, String retailId, ImageRequestListener listener) {
        // Defaults showLoader to true. Note the different capitalisation of the method it calls.
        return requestRetailImageThumbnail(context, retailId, true, listener);
    }

    /**
     * Requests the {@link Retail}'s thumbNail image identified by {@code retailId} at the
     * specified {@link Context}.
     *
     * @param context    the {@link Context} in which the request is executed on
     * @param retailId   an identifier of a Retail image to be requested
     * @param showLoader whether or not to show a loader during the request
     * @param listener   the listener that will handle callbacks for the result
     * @return a {@link Request} to be canceled by the user, if wanted
     * @see com.nornera.android.core.communication.listeners.ImageRequestListener
     */
    public static Request requestRetailImageThumbnail(Context context, String retailId, boolean showLoader, final ImageRequestListener listener) {
        // Same threading rule as requestRetailImage.
        return RetailService.requestRetailImageThumbnail(context, retailId, showLoader, new ResultListener<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap image) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFinished(image);
                    }
                });
            }

            @Override
            public void onError(final NorneRaException exception) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFailed(ExceptionMapping.parseException(exception));
                    }
                });
            }
        });
    }

    /**
     * Requests the {@link List list} of {@link Retail} at the specified {@link Context}.
     * See also {@link #requestStores(Context, String, Locale, StoresRequestListener)}
     * and {@link #requestMaps(Context, String, RetailMapsRequestListener)}
     *
     * @param context  the {@link Context} in which the request is executed on
     * @param listener the listener that will handle callbacks for the result
     * @see com.nornera.android.core.communication.listeners.RetailsRequestListener
     */
    public static void requestRetails(Context context, final RetailsRequestListener listener) {
        // Unlike the other retail requests, no Request handle is returned, so this one cannot be
        // cancelled.
        RetailService.requestRetails(context, new ResultListener<List<Retail>>() {
            @Override
            public void onSuccess(final List<Retail> retails) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFinished(retails);
                    }
                });
            }

            @Override
            public void onError(final NorneRaException exception) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFailed(ExceptionMapping.parseException(exception));
                    }
                });
            }
        });
    }

    /**
     * Requests the {@link List list} of {@link Store}s for the {@link Retail} identified by {@code retailId} at
     * the specified {@link Context}.
     *
     * @param context  the {@link Context} in which the request is executed on
     * @param retailId the Retail's identifier
     * @param locale   the language and country used
     * @param listener the listener that will handle callbacks for the result
     * @return a {@link Request} to be canceled by the user, if wanted
     * @see com.nornera.android.core.communication.listeners.StoresRequestListener
     * @see Store
     */
    public static Request requestStores(Context context, String retailId, Locale locale, final StoresRequestListener listener) {
        // The locale is passed through unchanged.
        return RetailService.requestStores(context, retailId, locale, new ResultListener<List<Store>>() {
            @Override
            public void onSuccess(final List<Store> stores) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFinished(stores);
                    }
                });
            }

            @Override
            public void onError(final NorneRaException exception) {
                TaskScheduler.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        listener.onRequestFailed(ExceptionMapping.parseException(exception));
                    }
                });
            }
        });
    }

    /**
     * Explicitly enables or disables the Notification Ads module.
     *
     * @param context the context the SDK is running in
     * @param enabled whether to enable the module or not
     */
    public static void setNotificationAdEnabled(Activity context, boolean enabled) {
        // Takes an Activity, while the getter takes any Context.
        NotificationAdManager.setEnabled(context, enabled);
    }

    /**
     * Set the {@link NotificationAdRequest} to be used for notification ad requests.
     *
     * @param context the context the SDK is running in
     * @param adRequest the request to be used
     */
    public static void setNotificationAdRequest(Context context, NotificationAdRequest adRequest) {
        NotificationAdManager.setRequest(context, adRequest);
    }

    /**
     * Renders the notification with the given id.
     *
     * @param context the context the SDK is running in
     * @param id      the notification's id
     */
    public static void showNotificationById(Context context, String id) {
        NotificationAdManager.getInstance(context).showNotification(id);
    }
}
