package com.nornera.android.ads.geofencing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.core.communication.Communicator;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.GeofenceLocationActions;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;
import com.nornera.android.private_.ConfigProvider;
import com.nornera.android.private_.ContentTypeUtils;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.HttpRequest;
import com.nornera.android.private_.JsonParser;
import com.nornera.android.private_.LegacyLocationRequest;
import com.nornera.android.private_.LocationRequestRegistry;
import com.nornera.android.private_.RequestConfig;
import com.nornera.android.private_.RequestTask;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Runs geofencing: fetches the fences of the registered categories near the device, stores them,
 * registers them with Play Services, keeps the sleep, poll and macro-expiry alarms, hands the
 * transitions to the listeners of each fence's category and posts the visits of the fences that
 * track them.
 */
public class GeofenceManager implements GeofenceActions, Thread.UncaughtExceptionHandler
{
    public static final String className = GeofenceManager.class.getName();

    private static final String LOG_TAG = LogTagUtils.getTag(GeofenceManager.class);

    /**
     * One instance per process, created lazily under the class lock in getInstance.
     */
    private static GeofenceManager instance;

    private final Context context;
    private final GeofenceDatabase store;
    private final GeofenceRegistry registry;
    private final GeofenceTransitionHandler transitionHandler;

    // The location the fences were last fetched or checked at; the poll delay depends on it.
    private volatile LocationResult lastLocation;

    // One listener, so that fetches asked for before the location comes make one request.
    private final GeofenceLocationActions fetchListener = new GeofenceLocationActions()
    {
        @Override
        public void onError(LocationError error, ObjectRegistry registry)
        {
            // No location means no fetch; the restart alarm tries again after the stored sleep
            // time.
            scheduleRestart(GeofencingConfig.getSleepTime(context));
        }

        @Override
        public void onLocation(final LocationResult location, ObjectRegistry registry)
        {
            // download sends its request with executeSync, so it runs as a scheduled task rather
            // than inside the location callback.
            TaskScheduler.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    download(location);
                }
            });
        }
    };

    private GeofenceManager(Context context)
    {
        // The application context is kept, so this singleton holds no activity.
        this.context = context.getApplicationContext();
        store = new GeofenceDatabase(this.context, this);
        registry = new GeofenceRegistry(this.context);
        transitionHandler = new GeofenceTransitionHandler(this);
    }

    public static synchronized GeofenceManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    // --- Entry points

    /**
     * Refetches when the restart time has come or the location permission changed; otherwise adds
     * the stored fences to Play Services again, which drops them on a reboot or an update.
     */
    void reregister()
    {
        // The permission is synced first so that the stored state is updated on every call; the ||
        // would skip it if it came second.
        boolean permissionChanged = GeofencingConfig.syncLocationPermission(context);
        if (permissionChanged || GeofencingConfig.isRestartAlarmDue(context))
        {
            fetch();
        }
        else
        {
            addToPlayServices(store.getAllGeofences());
        }
    }

    void registerAll(Collection<GeofenceEventListener> listeners)
    {
        // A fetch is made only when the registry reports a change, so adding known listeners sends
        // no request.
        if (registry.addListeners(context, listeners))
        {
            fetch();
        }
    }

    void register(GeofenceEventListener listener)
    {
        if (registry.addListener(context, listener))
        {
            fetch();
        }
    }

    /**
     * Removes the fences of a category that no listener has left; with no listeners at all,
     * clears every fence, alarm and category.
     */
    void unregister(GeofenceEventListener listener)
    {
        if (registry.removeListener(context, listener))
        {
            // The category's fences leave both the store and Play Services; the remove call is
            // skipped when there are none.
            Collection<SimpleGeofence> fences = store.getGeofencesByCategories(Collections.singleton(listener.getCategory()));
            store.deleteGeofences(fences);
            if (!fences.isEmpty())
            {
                track(getClient().removeGeofences(new ArrayList<>(GeofenceUtils.getIds(fences))));
            }
        }
        // Checked even when no removal happened, so with the last listener gone no alarm, fence or
        // stored category remains.
        if (registry.hasNoListeners())
        {
            GeofenceAlarms.cancelAll(context);
            store.clearAll();
            registry.clear(context);
            // Removing by the pending intent drops every fence that was added with it.
            track(getClient().removeGeofences(GeofenceAlarms.getPendingIntent(context, 0)));
        }
    }

    /**
     * Sets the poll alarm to the shortest poll delay of the stored fences, or cancels it when none
     * polls.
     */
    void rescheduleRefresh()
    {
        // 0 means no poll found yet; only positive delays count and the smallest wins: delays 0,
        // 60000 and 30000 give 30000.
        long delay = 0;
        for (SimpleGeofence fence : store.getAllGeofences())
        {
            long fenceDelay = GeofenceUtils.getDelay(fence, lastLocation);
            if (fenceDelay > 0 && (delay == 0 || fenceDelay < delay))
            {
                delay = fenceDelay;
            }
        }
        if (delay > 0)
        {
            // Alarm 3 is the poll alarm; its broadcast calls this method again, so polling repeats
            // while some fence has a delay.
            GeofenceAlarms.scheduleAlarm(context, 3, System.currentTimeMillis() + delay);
        }
        else
        {
            GeofenceAlarms.cancelAlarm(context, 3);
        }
    }

    /**
     * Takes the broadcasts of NorneRaReceiver: a Play Services transition, or the macro-expiry,
     * sleep or poll alarm.
     */
    public void onReceive(final Intent intent)
    {
        // The actions use the same alarm indices as the rest of this class: 0 Play Services
        // transitions, 1 macro expiry, 2 restart, 3 poll. Any other action is ignored.
        TaskScheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                String action = intent.getAction();
                if (GeofenceAlarms.getAction(0).equals(action))
                {
                    transitionHandler.handleIntent(context, intent);
                }
                else if (GeofenceAlarms.getAction(1).equals(action))
                {
                    transitionHandler.dispatchEvent(context, new GeofenceMonitoringEvent(2));
                }
                else if (GeofenceAlarms.getAction(2).equals(action))
                {
                    fetch();
                }
                else if (GeofenceAlarms.getAction(3).equals(action))
                {
                    // The next poll is set before the event is dispatched.
                    rescheduleRefresh();
                    transitionHandler.dispatchEvent(context, new GeofenceMonitoringEvent(1));
                }
            }
        });
    }

    // --- Fetch

    private void fetch()
    {
        // Each fetch asks for a new location; download runs once it arrives.
        LocationRequestRegistry.registerUntagged(context, fetchListener, new LegacyLocationRequest());
    }

    /**
     * Replaces the stored fences with the server's fences near the location and sets the alarms;
     * on failure, tries again after the sleep time.
     */
    private void download(LocationResult location)
    {
        try
        {
            // Thrown into the catch below, so a location without coordinates also ends in a retry
            // after the sleep time.
            if (!location.hasCoordinates())
            {
                throw new NorneRaException("Geofences need the location's coordinates");
            }
            List<String> categories;
            // The categories are copied under the registry's lock, the same lock notifyListeners
            // takes, and used outside it.
            synchronized (registry)
            {
                categories = new ArrayList<>(registry.categories);
            }
            // Not cached: the sleep time and the macro fence's expiry say when to ask the server
            // again, so each refetch must reach it.
            final RequestConfig config = new RequestConfig(0, String.format(Locale.US, "%s?lat=%f&lng=%f&categories=%s",
                    ApiEndpoints.getGeofences().getEndpoint(), location.getLatitude(), location.getLongitude(),
                    Uri.encode(TextUtils.join(",", categories))));
            // Locale.US keeps a dot as the decimal sign in lat and lng whatever the device locale;
            // %f gives six decimals, so 52.5 is sent as 52.500000. The categories are joined with
            // commas and URL-encoded.
            GeofencesServerModel model = Communicator.executeSync(new RequestTask<GeofencesServerModel>()
            {
                @Override
                public HttpRequest createRequest()
                {
                    return new HttpRequest(context, config);
                }

                @Override
                public GeofencesServerModel parseResponse(byte[] bytes) throws Throwable
                {
                    return GeofencesServerModel.fromJson(JsonParser.parseObject(bytes));
                }
            });

            List<SimpleGeofence> fences = model.getAllGeofences();
            // The visits of the fences still served are kept, so that the refresh event below does
            // not enter the fences the device is in again.
            GeofenceVisits visits = store.loadVisits();
            Collection<String> served = GeofenceUtils.getIds(fences);
            for (Iterator<SimpleGeofence> visited = visits.getGeofences().iterator(); visited.hasNext(); )
            {
                if (!served.contains(visited.next().geofenceId))
                {
                    visited.remove();
                }
            }
            // The visits were loaded before this clear and are recorded after the new fences, so
            // the kept ones survive it.
            store.clearAll();
            store.insertGeofences(fences);
            store.recordVisits(visits);
            // The old fences leave Play Services before the new ones are added under the same
            // pending intent.
            track(getClient().removeGeofences(GeofenceAlarms.getPendingIntent(context, 0)));
            addToPlayServices(fences);

            // Stored so that a later failure retries after the server's last sleep time.
            GeofencingConfig.setSleepTime(context, model.sleep);
            scheduleRestart(model.sleep);
            if (model.macroGeofence != null)
            {
                // Alarm 1 goes off at the macro fence's expiration date; without a macro fence
                // none is set here.
                GeofenceAlarms.scheduleAlarm(context, 1, model.macroGeofence.expirationDate);
            }
            // Set before rescheduleRefresh, which measures each fence's poll delay from it.
            lastLocation = location;
            rescheduleRefresh();

            // Dispatched only after the store, Play Services and alarms hold the new fences.
            GeofenceMonitoringEvent event = new GeofenceMonitoringEvent(8);
            event.locationResult = location;
            transitionHandler.dispatchEvent(context, event);
        }
        catch (Throwable e)
        {
            // Any failure, in the request, the parsing or the store, is reported and retried after
            // the stored sleep time.
            uncaughtException(Thread.currentThread(), e);
            scheduleRestart(GeofencingConfig.getSleepTime(context));
        }
    }

    private void scheduleRestart(long sleep)
    {
        // The sleep is in milliseconds from now: a sleep of 3600000 sets the restart one hour
        // ahead.
        long restartAt = System.currentTimeMillis() + sleep;
        GeofencingConfig.setRestartingAlarmTimestamp(context, restartAt);
        GeofenceAlarms.scheduleAlarm(context, 2, restartAt);
    }

    // --- Play Services

    private GeofencingClient getClient()
    {
        return LocationServices.getGeofencingClient(context);
    }

    /**
     * One request for each initial trigger, since a request has only one.
     */
    private void addToPlayServices(Collection<SimpleGeofence> fences)
    {
        // Fences are grouped by initial trigger: fences with triggers 1, 4 and 1 give two
        // requests.
        SparseArray<List<Geofence>> byTrigger = new SparseArray<>();
        for (SimpleGeofence fence : fences)
        {
            List<Geofence> group = byTrigger.get(fence.initialTrigger);
            if (group == null)
            {
                group = new ArrayList<>();
                byTrigger.put(fence.initialTrigger, group);
            }
            group.add(fence.toGeofence());
        }
        // An empty collection builds no request, so nothing is added.
        for (int i = 0; i < byTrigger.size(); i++)
        {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(byTrigger.keyAt(i))
                    .addGeofences(byTrigger.valueAt(i))
                    .build();
            track(getClient().addGeofences(request, GeofenceAlarms.getPendingIntent(context, 0)));
        }
    }

    private void track(Task<Void> task)
    {
        // Play Services failures are only reported; nothing is retried.
        task.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                uncaughtException(Thread.currentThread(), e);
            }
        });
    }

    // --- GeofenceActions

    @Override
    public GeofenceDatabase getStore()
    {
        return store;
    }

    @Override
    public void onEnter(Collection<SimpleGeofence> fences, LocationResult location)
    {
        // Listeners hear a transition before its visit is posted.
        notifyListeners(Geofence.GEOFENCE_TRANSITION_ENTER, fences, location);
        postVisits(fences, Geofence.GEOFENCE_TRANSITION_ENTER, location);
    }

    @Override
    public void onDwell(Collection<SimpleGeofence> fences, LocationResult location)
    {
        notifyListeners(Geofence.GEOFENCE_TRANSITION_DWELL, fences, location);
        postVisits(fences, Geofence.GEOFENCE_TRANSITION_DWELL, location);
    }

    /**
     * Leaving the macro fence means leaving the area of the fetched fences: they are fetched anew.
     */
    @Override
    public void onExit(Collection<SimpleGeofence> fences, LocationResult location)
    {
        notifyListeners(Geofence.GEOFENCE_TRANSITION_EXIT, fences, location);
        postVisits(fences, Geofence.GEOFENCE_TRANSITION_EXIT, location);
        fetchIfMacro(fences);
    }

    @Override
    public void onRefresh(Collection<SimpleGeofence> fences, LocationResult location)
    {
        notifyListeners(8, fences, location);
    }

    /**
     * An expired macro fence means the fetched fences are out of date: they are fetched anew.
     */
    @Override
    public void onRemove(Collection<SimpleGeofence> fences, LocationResult location)
    {
        notifyListeners(16, fences, location);
        fetchIfMacro(fences);
    }

    private void fetchIfMacro(Collection<SimpleGeofence> fences)
    {
        for (SimpleGeofence fence : fences)
        {
            // Stops at the first match, so several matching fences in one transition make a single
            // fetch.
            if (fence.type == 2)
            {
                fetch();
                return;
            }
        }
    }

    /**
     * Each listener gets the fences of its category.
     */
    private void notifyListeners(int event, Collection<SimpleGeofence> fences, LocationResult location)
    {
        // Every transition updates the location that poll delays are measured from.
        lastLocation = location;
        List<GeofenceEventListener> listeners;
        synchronized (registry)
        {
            // The listeners are copied under the lock and called outside it, so a listener that
            // changes the registry does not change the list being walked.
            listeners = new ArrayList<>(registry.getListeners());
        }
        for (GeofenceEventListener listener : listeners)
        {
            Collection<SimpleGeofence> triggers = new ArrayList<>();
            for (SimpleGeofence fence : fences)
            {
                if (listener.getCategory().equals(fence.category))
                {
                    triggers.add(fence);
                }
            }
            // A listener with no fence of its category in this event is not called.
            if (!triggers.isEmpty())
            {
                listener.onEvent(event, triggers, location);
            }
        }
    }

    // --- Visits

    /**
     * A visit is posted once, at the first transition of it that the fence monitors: enter, else
     * dwell, else exit. It goes to the fence's visit_url, or else to visit_geofences.
     */
    private void postVisits(Collection<SimpleGeofence> fences, int transition, LocationResult location)
    {
        for (SimpleGeofence fence : fences)
        {
            // A fence monitoring enter and dwell posts at enter only; dwell and exit, at dwell
            // only; a fence monitoring none of them falls back to exit.
            int first = GeofenceUtils.hasFlag(fence.monitoredTransition, Geofence.GEOFENCE_TRANSITION_ENTER)
                    ? Geofence.GEOFENCE_TRANSITION_ENTER
                    : GeofenceUtils.hasFlag(fence.monitoredTransition, Geofence.GEOFENCE_TRANSITION_DWELL)
                    ? Geofence.GEOFENCE_TRANSITION_DWELL : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (fence.trackTransition && transition == first)
            {
                postVisit(fence, transition, location);
            }
        }
    }

    private void postVisit(SimpleGeofence fence, int transition, LocationResult location)
    {
        try
        {
            // Only the default endpoint is sent the app id header; a fence's own visit_url gets
            // none.
            final boolean ownUrl = !TextUtils.isEmpty(fence.registerTransitionUrl);
            final RequestConfig config = ownUrl ? RequestConfig.forUrl(fence.registerTransitionUrl)
                    : ApiEndpoints.visitGeofencesRequest;
            final String body = new JSONObject()
                    .put("geofence_id", fence.geofenceId)
                    .put("transition", transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "enter"
                            : transition == Geofence.GEOFENCE_TRANSITION_DWELL ? "dwell" : "exit")
                    .put("timestamp", location.getOutTimestamp())
                    .putOpt("lat", location.getLatitude())
                    .putOpt("lng", location.getLongitude())
                    .toString();
            Communicator.sendRequest(new RequestTask<Void>()
            {
                @Override
                public HttpRequest createRequest()
                {
                    HttpRequest request = new HttpRequest(context, config);
                    if (!ownUrl)
                    {
                        request.setHeader("app_id", ConfigProvider.getAppId(context));
                    }
                    request.setContentType(ContentTypeUtils.jsonContentType());
                    request.setBody(body);
                    return request;
                }

                @Override
                public Void parseResponse(byte[] bytes)
                {
                    return null;
                }
            }, new ResultListener<Void>()
            {
                @Override
                public void onSuccess(Void response)
                {
                }

                @Override
                public void onError(NorneRaException error)
                {
                    uncaughtException(Thread.currentThread(), error);
                }
            });
        }
        catch (Throwable e)
        {
            uncaughtException(Thread.currentThread(), e);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        // Every geofencing error goes to ErrorReporter under the GEOFENCING category.
        ErrorReporter.reportError(LOG_TAG, e, DevModeChecker.ErrorCategory.GEOFENCING);
    }
}
