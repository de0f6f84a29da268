package com.nornera.stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's Google Play services app, which Robolectric lacks, as Robolectric
 * shadows of the client library's entry points (tests use them with instrumentedPackages
 * "com.google.android.gms.common" and "com.google.android.gms.location"): Play services reports
 * itself available, and its geofencing keeps the fences that the app adds and removes, each with
 * the initial trigger and PendingIntent of its request. It watches no position: tests call
 * transition, which sends a transition as Play services does.
 */
public class PlayServicesHost {

    /** A geofence that the app has added. */
    public static class Fence {
        public final Geofence geofence;
        public final int initialTrigger;
        public final PendingIntent intent;

        Fence(Geofence geofence, int initialTrigger, PendingIntent intent) {
            this.geofence = geofence;
            this.initialTrigger = initialTrigger;
            this.intent = intent;
        }
    }

    /** The added geofences by request id. */
    public static final Map<String, Fence> FENCES = new ConcurrentHashMap<>();

    /**
     * Fills in the PendingIntent of the first fence with the transition, the fences (each
     * serialized to bytes) and the triggering location, and sends it.
     */
    public static void transition(Context context, int transition, Location location, String... requestIds)
            throws PendingIntent.CanceledException {
        List<SafeParcelable> geofences = new ArrayList<>();
        for (String id : requestIds) {
            geofences.add((SafeParcelable) FENCES.get(id).geofence);
        }
        Intent extras = new Intent();
        extras.putExtra("com.google.android.location.intent.extra.transition", transition);
        SafeParcelableSerializer.serializeIterableToIntentExtra(geofences, extras,
                "com.google.android.location.intent.extra.geofence_list");
        extras.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        FENCES.get(requestIds[0]).intent.send(context, 0, extras);
    }

    @Implements(GooglePlayServicesUtil.class)
    public static class Availability {
        /**
         * Always SUCCESS (0), unlike Play services, which reports a missing, disabled or outdated
         * app.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    @Implements(GeofencingClient.class)
    public static class Geofencing {
        /**
         * Always succeeds and sends no initial transition, unlike Play services, which needs
         * location permission and fires when the device already meets the initial trigger.
         */
        @Implementation
        protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
            for (Geofence geofence : request.getGeofences()) {
                FENCES.put(geofence.getRequestId(), new Fence(geofence, request.getInitialTrigger(), intent));
            }
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(List<String> requestIds) {
            FENCES.keySet().removeAll(requestIds);
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeGeofences(PendingIntent intent) {
            for (Iterator<Fence> it = FENCES.values().iterator(); it.hasNext(); ) {
                if (it.next().intent.equals(intent)) {
                    it.remove();
                }
            }
            return Tasks.forResult(null);
        }
    }
}
