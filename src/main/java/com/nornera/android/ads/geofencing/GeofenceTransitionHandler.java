/*
 * Turns geofence triggers into grouped events, updates the stored visits and then hands the events
 * to a GeofenceActions callback. handleIntent converts a Play Services GeofencingEvent into a
 * GeofenceMonitoringEvent. dispatchEvent first fetches a location when the event has none, then
 * schedules processEvent on TaskScheduler. processEvent groups fences by event type with
 * computeGeofenceChanges and routes each group to onEnter, onExit, onDwell, onRefresh or onRemove.
 * Each of those updates the visit records in the callback's GeofenceDatabase before forwarding
 * fences to the callback. Errors are reported rather than thrown.
 */
package com.nornera.android.ads.geofencing;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.GeofenceLocationActions;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.LegacyLocationRequest;
import com.nornera.android.private_.LocationRequestRegistry;
import com.nornera.android.private_.TaskScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Handles geofence transitions and groups the affected geofences by event.
 *
 */
public class GeofenceTransitionHandler
{

    private static final String LOG_TAG = LogTagUtils.getTag(GeofenceTransitionHandler.class);

    /**
     * Supplies the store and receives the final events; every step reads the store through it.
     */
    private GeofenceActions callback;

    public GeofenceTransitionHandler(GeofenceActions callback){
        this.callback = callback;
    }

    /**
     * Creates the list for a key on first use, so one fence can sit in several groups, for example
     * dwell and refresh in the same pass.
     */
    private void addToGroup(SparseArray<Collection<SimpleGeofence>> groups, Integer key, SimpleGeofence geo)
    {
        Collection<SimpleGeofence> geofences = groups.get(key);
        if (geofences == null)
        {
            geofences = new ArrayList<>();
            groups.put(key, geofences);
        }
        geofences.add(geo);
    }

    /**
     * The thread argument is ignored; errors are reported under the geofencing category.
     */
    private static void logError(Thread t, Throwable e){
        ErrorReporter.reportError(LOG_TAG, e, DevModeChecker.ErrorCategory.GEOFENCING);
    }

    /**
     * Given a list of checked fences returns a map of geofences mapped by events.
     * Event keys: 1 enter, 2 exit, 4 dwell, 8 refresh, 16 remove.
     *
     * @param store Geofence Store
     * @param allVisits
     * @param event
     * @return
     */
    public SparseArray<Collection<SimpleGeofence>> computeGeofenceChanges(GeofenceDatabase store, GeofenceVisits allVisits, GeofenceMonitoringEvent event)
    {
        // Two modes: with no triggering ids, every stored fence is checked against the location;
        // otherwise only the triggered ids are filtered against the recorded visits.
        SparseArray<Collection<SimpleGeofence>> groupedEvents = new SparseArray<>();

        if (event.triggeringGeofences == null)
        {

            for (SimpleGeofence fence : store.getAllGeofences())
            {

                // Expired fences go to group 16 and skip every other check, so they never also
                // enter or exit in the same pass.
                if (fence.isExpired())
                {
                    addToGroup(groupedEvents, 16, fence);
                    continue;
                }

                final boolean isNearFence = GeofenceUtils.isInsideFence(fence, event.locationResult);
                final GeofenceVisit currentVisit = allVisits.getVisit(fence);
                // Inside the fence, no visit means a new enter; an existing visit can yield dwell
                // and refresh.
                if (isNearFence)
                {
                    if (currentVisit == null)
                    {
                        addToGroup(groupedEvents, Geofence.GEOFENCE_TRANSITION_ENTER, fence);
                    }
                    else
                    {
                        // Dwell is emitted once per visit, when the loitering delay has passed.
                        if (!currentVisit.triggeredDwell
                                && System.currentTimeMillis() - currentVisit.visitTimestamp >= fence.loiteringDelay)
                        {
                            addToGroup(groupedEvents, Geofence.GEOFENCE_TRANSITION_DWELL, fence);
                        }

                        // Refresh needs a positive delay that has been exceeded. For example, a
                        // delay of 60000 with the last poll 90000 ms ago adds the fence to group
                        // 8. A delay of 0 or less never refreshes.
                        long delayPollRate = GeofenceUtils.getDelay(fence, event.locationResult);

                        long lastPollingTimeFromNow = System.currentTimeMillis() - currentVisit.lastPollingDate;
                        if (delayPollRate > 0 && lastPollingTimeFromNow > delayPollRate)
                        {// the polling delay has elapsed since the last poll
                            addToGroup(groupedEvents, 8, fence);
                        }
                    }
                }
                else if (// if I am not near but
                        currentVisit != null || // I was near
                        GeofenceUtils.hasFlag(fence.initialTrigger, GeofencingRequest.INITIAL_TRIGGER_EXIT))
                { // or I am supposed to trigger exit
                    // Outside the fence, exit is emitted if a visit exists, or if the fence's
                    // initial trigger has the exit flag even without a visit.
                    addToGroup(groupedEvents, Geofence.GEOFENCE_TRANSITION_EXIT, fence);
                }
            }
        }
        else
        {
            // Filtering the triggered fences against the recorded visits
            Collection<SimpleGeofence> knownActiveFences = store.getGeofencesByIds(event.triggeringGeofences);
            // Enter counts only for fences with no recorded visit, so a repeated enter during an
            // ongoing visit is dropped.
            if (event.transitionEvent == Geofence.GEOFENCE_TRANSITION_ENTER)
            {
                for (SimpleGeofence activeFence : knownActiveFences)
                {
                    GeofenceVisit visit = allVisits.getVisit(activeFence);
                    // Adding this fence to the enter list because we do not have a previous visit
                    if (visit == null)
                    {
                        addToGroup(groupedEvents, event.transitionEvent, activeFence);
                    }
                }
            }
            else if (event.transitionEvent == Geofence.GEOFENCE_TRANSITION_EXIT)
            {
                // Exit counts only for fences with a recorded visit; an exit for a fence never
                // entered is dropped.
                for (SimpleGeofence activeFence : knownActiveFences)
                {
                    GeofenceVisit visit = allVisits.getVisit(activeFence);
                    // We have a visit, so the exit registers as expected.
                    if (visit != null)
                    {
                        addToGroup(groupedEvents, event.transitionEvent, activeFence);
                    }
                }
            }
            else if (event.transitionEvent == Geofence.GEOFENCE_TRANSITION_DWELL)
            {
                for (SimpleGeofence activeFence : knownActiveFences)
                {
                    GeofenceVisit visit = allVisits.getVisit(activeFence);
                    // We do not have a visit, or we do have a visit and it hasn't triggered dwell
                    // Otherwise we don't add this geofence to the Dwell action
                    if (visit == null || !visit.triggeredDwell)
                    {
                        addToGroup(groupedEvents, event.transitionEvent, activeFence);
                    }
                }
            }
        }
        // Empty when nothing changed; in the triggered mode, a transition other than enter, exit
        // or dwell also yields no groups.
        return groupedEvents;
    }

    public void handleIntent(Context context, Intent intent){
        try
        {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            // An event that reports an error, or one with no triggering fences, is dropped without
            // being reported.
            if (!event.hasError())
            {

                final List<Geofence> triggeringFences = event.getTriggeringGeofences();
                final int transition = event.getGeofenceTransition();
                final Location triggerLocation = event.getTriggeringLocation();
                if (!triggeringFences.isEmpty())
                {
                    GeofenceMonitoringEvent gmEvent = new GeofenceMonitoringEvent(4);
                    gmEvent.setLocation(triggerLocation);
                    // Only the request ids are kept; computeGeofenceChanges maps them back to
                    // stored fences, and ids unknown to the store drop out there.
                    gmEvent.setTriggeringGeofences(GeofenceUtils.getRequestIds(triggeringFences));
                    gmEvent.setTransitionEvent(transition);
                    // The event time comes from the triggering location's own fix time.
                    gmEvent.setTimestamp(triggerLocation.getTime());
                    dispatchEvent(context, gmEvent);
                }
            }
        }
        catch (Throwable e)
        {
            logError(Thread.currentThread(), e);
        }
    }

    public void dispatchEvent(final Context context, final GeofenceMonitoringEvent event)
    {
        try
        {
            if (event.locationResult == null)
            {// no location yet: request one before processing the event

                // With no location, a request is registered and processing resumes in onLocation;
                // if the request fails, the event is not processed and a refresh is rescheduled
                // instead.
                GeofenceLocationActions geofenceLocationActions = new GeofenceLocationActions()
                {
                    @Override
                    public void onError(LocationError error, ObjectRegistry registry)
                    {
                        GeofenceManager.getInstance(context).rescheduleRefresh();
                    }

                    @Override
                    public void onLocation(final LocationResult location, ObjectRegistry registry)
                    {
                        // The location is set on the event before scheduling so that processEvent
                        // and every handler read it.
                        event.locationResult = location;
                        TaskScheduler.schedule(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                processEvent(context, event);
                            }
                        });
                    }
                };
                LocationRequestRegistry.registerWithTag(context, geofenceLocationActions, new LegacyLocationRequest(), GeofenceManager.className);
            }
            else
            {
                TaskScheduler.schedule(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        processEvent(context, event);
                    }
                });
            }
        }
        catch (Throwable e)
        {
            logError(Thread.currentThread(), e);
        }

    }

    @NonNull
    protected synchronized SparseArray<Collection<SimpleGeofence>> processEvent(Context context, GeofenceMonitoringEvent event)
    {
        SparseArray<Collection<SimpleGeofence>> result;
        try
        {
            // A null context yields an empty result without touching the store.
            if (context == null)
            {
                return new SparseArray<>();
            }

            GeofenceDatabase fenceStore = callback.getStore();

            result = computeGeofenceChanges(fenceStore, fenceStore.loadVisits(), event);

            // SparseArray iterates keys in ascending order, so groups run as enter (1), exit (2),
            // dwell (4), refresh (8), then remove (16). Handlers reload the visits themselves, so
            // later groups see what earlier ones recorded.
            for (int i = 0; i < result.size(); i++)
            {
                int event_type = result.keyAt(i);
                Collection<SimpleGeofence> fences = result.valueAt(i);
                switch (event_type)
                {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        onEnter(fences, event.locationResult);
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        onExit(fences, event.locationResult);
                        break;
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        onDwell(fences, event.locationResult);
                        break;
                    case 8:
                        onRefresh(fences, event.locationResult);
                        break;
                    case 16:
                        onRemove(fences, event.locationResult);
                        break;
                }
            }
        }
        catch (Throwable e)
        {
            // Groups handled before the failure stay applied, but the caller gets an empty result.
            logError(Thread.currentThread(), e);
            result = new SparseArray<>();
        }

        return result;
    }

    protected void onEnter(Collection<SimpleGeofence> entranceFences, LocationResult location)
    {
        // Recording visits
        GeofenceDatabase fenceStore = callback.getStore();
        GeofenceVisits visits = new GeofenceVisits();// Creating an empty object in order to add only the updates

        for (SimpleGeofence geofence : entranceFences)
        {
            // Each visit starts at the location's out timestamp, as both visit time and last poll,
            // with dwell not yet triggered.
            visits.addVisit(geofence, new GeofenceVisit(location.getOutTimestamp(), location.getOutTimestamp(), false));
        }
        // Only the new visits are recorded here, while onDwell and onRefresh write back the whole
        // loaded set.
        fenceStore.recordVisits(visits);

        // A visit is recorded for every entered fence, but only the fences that filterByType keeps
        // for enter reach the callback.
        Collection<SimpleGeofence> triggerableFences = GeofenceUtils.filterByType(entranceFences, Geofence.GEOFENCE_TRANSITION_ENTER);
        if (triggerableFences.size() > 0)
        {
            callback.onEnter(triggerableFences, location);
        }
    }

    protected void onDwell(Collection<SimpleGeofence> fences, LocationResult location)
    {
        // Recording visits
        GeofenceDatabase fenceStore = callback.getStore();
        GeofenceVisits allvisits = fenceStore.loadVisits();

        for (SimpleGeofence fence : fences)
        {
            GeofenceVisit visit = allvisits.getVisit(fence);

            if (visit == null)// visit was lost, probably a manual trigger
            {
                // A missing visit is created already dwelt, starting now.
                visit = new GeofenceVisit(System.currentTimeMillis(), System.currentTimeMillis(), true);
                allvisits.addVisit(fence, visit);
            }
            else
            {
                // Marking dwell stops computeGeofenceChanges from emitting it again for this
                // visit. Resetting lastPollingDate also postpones the next refresh.
                visit.triggeredDwell = true;
                visit.lastPollingDate = System.currentTimeMillis();
            }
        }
        fenceStore.recordVisits(allvisits);

        Collection<SimpleGeofence> triggerableFences = GeofenceUtils.filterByType(fences, Geofence.GEOFENCE_TRANSITION_DWELL);
        if (triggerableFences.size() > 0)
        {
            callback.onDwell(triggerableFences, location);
        }
    }

    protected void onExit(Collection<SimpleGeofence> fences, LocationResult location)
    {
        // Recording visits
        GeofenceDatabase fenceStore = callback.getStore();
        // With the visits deleted, a later pass treats the fence as newly entered if the device
        // returns.
        fenceStore.deleteVisits(fences);

        Collection<SimpleGeofence> triggerableFences = GeofenceUtils.filterByType(fences, Geofence.GEOFENCE_TRANSITION_EXIT);
        if (triggerableFences.size() > 0)
        {
            callback.onExit(triggerableFences, location);
        }
    }

    protected void onRefresh(Collection<SimpleGeofence> fences, LocationResult location)
    {
        // Recording visits
        GeofenceDatabase fenceStore = callback.getStore();
        GeofenceVisits allvisits = fenceStore.loadVisits();

        for (SimpleGeofence fence : fences)
        {
            GeofenceVisit visit = allvisits.getVisit(fence);
            if (visit != null)
            {
                // Only the poll time changes, restarting the refresh countdown; fences without a
                // visit are skipped.
                visit.lastPollingDate = System.currentTimeMillis();
            }
        }
        fenceStore.recordVisits(allvisits);

        // Unlike enter, dwell and exit, the fences are forwarded without filtering by type.
        callback.onRefresh(fences, location);
    }

    protected void onRemove(Collection<SimpleGeofence> fences, LocationResult location)
    {
        // Recording visits
        GeofenceDatabase fenceStore = callback.getStore();
        // Deletes the fences with their visits and monitored retails.
        fenceStore.deleteGeofences(fences);

        // Removed fences are forwarded without filtering by type.
        callback.onRemove(fences, location);
    }
}
