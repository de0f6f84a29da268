/*
 * Keeps one shared list of registrations, guarded by locking on the list itself, which the
 * register methods fill and the two result callbacks drain. Adding checks the permission and
 * evicts any entry with the same listener or tag. One-shot additions ask the service for a single
 * location, while moded additions and unregister recompute the strongest ACTIVE accuracy and
 * re-register the service with it. Deliveries run on a snapshot taken under the lock.
 */
package com.nornera.android.private_;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.nornera.android.core.permissions.PermissionsManager;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.LocationServiceController;
import com.nornera.android.location.listeners.BaseLocationListener;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app-side registry of location requests. One-shot requests (untagged, or one per tag) are
 * answered once; registered ones hear every result until they are unregistered. Requests reach
 * NorneRaService as intents, and its results come back through {@link #onLocationResult}.
 */
public final class LocationRequestRegistry
{
    /**
     * Set only on persistent registrations; only ACTIVE ones count toward the power mode sent to
     * the service, while PASSIVE ones just receive.
     */
    public enum RequestMode
    {
        /**
         * Hears the results others ask for.
         */
        PASSIVE,
        /**
         * Keeps the service updating at the request's accuracy.
         */
        ACTIVE
    }

    /**
     * Shared across threads; every read or change happens inside synchronized (registrations).
     */
    private static final List<Registration> registrations = new ArrayList<Registration>();

    private LocationRequestRegistry()
    {
    }

    public static <T extends BaseLocationListener> void registerUntagged(Context context, T listener, BaseLocationRequest<T> request)
    {
        // A null mode makes this one-shot: it is dropped after the next result or error.
        if (add(context, new Registration(listener, request, null, null)))
        {
            LocationServiceController.requestLocation(context);
        }
    }

    public static <T extends BaseLocationListener> void registerWithTag(Context context, T listener, BaseLocationRequest<T> request, String tag)
    {
        // Registering another request with the same tag evicts the earlier one, whatever its
        // listener.
        if (add(context, new Registration(listener, request, tag, null)))
        {
            LocationServiceController.requestLocation(context);
        }
    }

    public static <T extends BaseLocationListener> void registerUpdates(Context context, T listener, BaseLocationRequest<T> request)
    {
        register(context, listener, request, RequestMode.ACTIVE);
    }

    public static <T extends BaseLocationListener> void register(Context context, T listener, BaseLocationRequest<T> request, RequestMode mode)
    {
        // The service is re-registered only when the add succeeded; a refused request leaves the
        // current mode unchanged.
        if (add(context, new Registration(listener, request, null, mode)))
        {
            LocationServiceController.register(context, getRegistrationMode());
        }
    }

    public static void unregister(Context context, BaseLocationListener listener)
    {
        synchronized (registrations)
        {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); )
            {
                if (it.next().listener == listener)
                {
                    it.remove();
                }
            }
        }
        // Runs even when nothing was removed, so the service gets the mode recomputed from what
        // remains; with no ACTIVE entries left, that is POWER_SAVING.
        LocationServiceController.register(context, getRegistrationMode());
    }

    public static void requestLocationPermission(Activity activity, boolean checkAutoHide)
    {
        PermissionsManager.getInstance().requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, checkAutoHide, null);
    }

    /**
     * Each request decides whether the result answers it or which error it gets.
     */
    public static void onLocationResult(LocationResult result, ObjectRegistry registry)
    {
        for (Registration registration : takeDeliveries())
        {
            // A non-null error from the request wins over the result; otherwise the listener gets
            // the result and a location built from it, once per registration.
            LocationError error = registration.request.getError(result, registry);
            if (error != null)
            {
                registration.request.notifyError(registration.listener, error, registry);
            }
            else
            {
                registration.request.notifyLocation(registration.listener, result, registry, result.toLocation());
            }
        }
    }

    public static void onLocationError(LocationError error)
    {
        // One fresh registry is shared by every listener notified of this error.
        ObjectRegistry registry = new ObjectRegistry();
        for (Registration registration : takeDeliveries())
        {
            registration.request.notifyError(registration.listener, error, registry);
        }
    }

    /**
     * A request that needs the location permission and lacks it is refused with UNAUTHORIZED. A
     * listener has one registration, and a tag one request.
     */
    private static boolean add(Context context, Registration registration)
    {
        if (registration.request.requiresPermission() && !LocationPolicy.hasLocationPermission(context))
        {
            // Refusal goes straight to the listener and nothing is stored, so the caller never
            // contacts the service.
            registration.request.notifyError(registration.listener, LocationError.UNAUTHORIZED, new ObjectRegistry());
            return false;
        }
        synchronized (registrations)
        {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); )
            {
                Registration other = it.next();
                // Listeners match by identity and tags by equals; untagged additions never evict
                // by tag. A one-shot request thus replaces an ACTIVE registration of the same
                // listener.
                if (other.listener == registration.listener || (registration.tag != null && registration.tag.equals(other.tag)))
                {
                    it.remove();
                }
            }
            registrations.add(registration);
        }
        return true;
    }

    /**
     * Returns every registration, and drops the one-shot ones.
     */
    private static List<Registration> takeDeliveries()
    {
        synchronized (registrations)
        {
            // The copy is what gets notified, so callbacks that register or unregister don't
            // change the list being walked.
            List<Registration> deliveries = new ArrayList<Registration>(registrations);
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); )
            {
                // Persistent entries, which carry a mode, stay for later results.
                if (it.next().mode == null)
                {
                    it.remove();
                }
            }
            return deliveries;
        }
    }

    /**
     * The most demanding accuracy of the active registrations, or power saving without any.
     */
    private static PowerMode getRegistrationMode()
    {
        // Starts at the lowest constant; compareTo follows declaration order POWER_SAVING < COARSE
        // < FINE < CROWDSOURCING. Example: ACTIVE COARSE plus ACTIVE FINE gives FINE, and a
        // PASSIVE CROWDSOURCING entry changes nothing.
        PowerMode mode = PowerMode.POWER_SAVING;
        synchronized (registrations)
        {
            for (Registration registration : registrations)
            {
                PowerMode accuracy = registration.request.getAccuracy();
                if (registration.mode == RequestMode.ACTIVE && accuracy.compareTo(mode) > 0)
                {
                    mode = accuracy;
                }
            }
        }
        return mode;
    }

    private static class Registration
    {
        final BaseLocationListener listener;
        /**
         * Raw type, since the list mixes requests for different listener types.
         */
        final BaseLocationRequest request;
        final String tag;
        /**
         * Null for one-shot requests.
         */
        final RequestMode mode;

        Registration(BaseLocationListener listener, BaseLocationRequest request, String tag, RequestMode mode)
        {
            this.listener = listener;
            this.request = request;
            this.tag = tag;
            this.mode = mode;
        }
    }
}
