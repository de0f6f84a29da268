/*
 * Robolectric tests of geofencing. Listeners registered with GeofencingController make the SDK
 * fetch fences for their categories at the device's location, store them in GeofenceDatabase,
 * register them with the shadowed Play services and schedule alarms. Transitions reported by Play
 * services or found by the poll alarm reach the listeners and post visits. setUp resets the state
 * that tests share: the server's recorded requests, visits and macro TTL, pending location
 * requests, the GeofenceManager singleton and the registered fences. Every step that needs the
 * device's location is followed by locate, which answers the SDK's location request.
 */
package com.nornera.android.ads.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.TestServer;
import com.nornera.android.location.LocationError;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.ObjectRegistry;
import com.nornera.android.ads.AdType;
import com.nornera.android.private_.AdClickManager;
import com.nornera.android.private_.AdGeofenceManager;
import com.nornera.android.private_.AdResponseParser;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.LocationRequestRegistry;
import com.nornera.android.private_.SdkInitializer;
import com.nornera.stub.AdsArea;
import com.nornera.stub.GeofenceArea;
import com.nornera.stub.PlayServicesHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Geofencing through GeofencingController and NorneRaReceiver, against the geofencing stand-in
 * and the Play services stand-in; the device's location is answered through
 * LocationRequestRegistry as the location service answers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesHost.Availability.class, PlayServicesHost.Geofencing.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.location"})
public class GeofencingControllerTest {

    // Each entry is the event code followed by the sorted ids of the triggering fences, for
    // example "1 [shop-1]". The list accepts appends from other threads while the test reads it.
    private final List<String> heard = new CopyOnWriteArrayList<>();
    // These two listeners differ only in category. The fetch request lists the categories of every
    // registered listener.
    private final GeofenceEventListener cpv = listener("cpv");
    private final GeofenceEventListener crowdsourcing = listener("crowdsourcing");
    private Application app;
    private GeofenceArea area;

    private GeofenceEventListener listener(final String category) {
        return new GeofenceEventListener() {
            @Override
            public String getCategory() {
                return category;
            }

            @Override
            public void onEvent(int event, Collection<SimpleGeofence> triggers, LocationResult location) {
                // TreeSet sorts the ids, so the recorded text does not depend on the order of the
                // triggers.
                heard.add(event + " " + new TreeSet<>(GeofenceUtils.getIds(triggers)));
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        area = TestServer.start().area(GeofenceArea.class);
        // The server's records live across tests, so they are emptied for the index-based
        // assertions below.
        area.getRequests().clear();
        area.getVisits().clear();
        area.setMacroTtl(null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        NorneRaOptions options = NorneRaOptions.newInstance(app);
        options.setAdsKey("ads-app");
        SdkInitializer.initialize(app, options, DevModeChecker.ErrorCategory.SDK);
        // What earlier tests left: their location requests and their manager, bound to their app.
        LocationRequestRegistry.onLocationError(LocationError.UNAVAILABLE);
        // Clearing the singleton through reflection makes getInstance build a new manager bound to
        // this test's app.
        Field instance = GeofenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FENCES is static and holds the fences registered with Play services, so earlier tests'
        // fences would otherwise remain.
        PlayServicesHost.FENCES.clear();
    }

    // Unlike AdsTests.await, this checks once before idling. After 3000 rounds of 10 ms sleeps,
    // about 30 seconds, it fails through assertTrue.
    private static void await(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 3000 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.call();
        }
        assertTrue(met);
    }

    /** Waits for the SDK to ask the location service for the location, and answers it. */
    private void locate(double lat, double lng) throws Exception {
        await(() -> {
            // Drains the started service intents until one has the location request action; other
            // intents are dropped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if ("in.ubee.service.request_location".equals(intent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        // The answer carries the current time as out_ts.
        LocationRequestRegistry.onLocationResult(new LocationResult(new JSONObject().put("lat", lat).put("lng", lng)
                .put("out_ts", System.currentTimeMillis())), new ObjectRegistry());
    }

    private GeofenceDatabase store() {
        return GeofenceManager.getInstance(app).getStore();
    }

    // Lists the action of each scheduled alarm, read from its PendingIntent's saved intent; a
    // finished fetch leaves three of them.
    private List<String> alarms() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    /** Fires the scheduled alarm of that type, as AlarmManager does when its time comes. */
    private void fire(int type) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the action that GeofenceAlarms gives for the type and fires only the
            // first alarm that matches.
            if (GeofenceAlarms.getAction(type).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("no alarm " + type);
    }

    /** Lets the SDK's work run for a while, so that a further event would show. */
    private static void settle() throws Exception {
        // Thirty rounds of idling and 10 ms sleeps give about 300 ms for late events to show.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // At 40.002,-8.0 the cpv fetch creates no event. The wait for three alarms marks the end of
    // the fetch.
    private void fetchAsCpv() throws Exception {
        GeofencingController.addListener(app, cpv);
        locate(40.002, -8.0);
        await(() -> alarms().size() == 3);
    }

    @Test
    public void listenersFetchTheirCategoriesFencesAndRegisterThemWithPlayServices() throws Exception {
        GeofencingController.addListener(app, cpv);
        locate(40.002, -8.0);
        await(() -> PlayServicesHost.FENCES.size() == 3);
        // The coordinates are formatted with six decimals, and categories lists the registered
        // listeners.
        assertEquals("lat=40.002000&lng=-8.000000&categories=cpv", area.getRequests().get(0));
        assertEquals(new TreeSet<>(List.of("shop-1", "shop-2", "macro")), new TreeSet<>(GeofenceUtils.getIds(store().getAllGeofences())));
        // With Play services' constants ENTER=1, EXIT=2 and DWELL=4, the shops trigger on
        // ENTER|DWELL (5) and the macro fence on ENTER|EXIT (3).
        assertEquals(5, PlayServicesHost.FENCES.get("shop-1").initialTrigger);
        assertEquals(5, PlayServicesHost.FENCES.get("shop-2").initialTrigger);
        assertEquals(3, PlayServicesHost.FENCES.get("macro").initialTrigger);
        // The macro fence's own PendingIntent uses the type 0 action, while types 1 to 3 are
        // scheduled as alarms below.
        assertEquals(GeofenceAlarms.getAction(0), shadowOf(PlayServicesHost.FENCES.get("macro").intent).getSavedIntent().getAction());
        await(() -> alarms().containsAll(List.of(GeofenceAlarms.getAction(1), GeofenceAlarms.getAction(2), GeofenceAlarms.getAction(3))));

        GeofencingController.addListener(app, crowdsourcing);
        locate(40.002, -8.0);
        await(() -> PlayServicesHost.FENCES.containsKey("mall-3"));
        // Adding a listener refetches with both categories, in either order. mall-3 comes from the
        // crowdsourcing category and gives the only event, an ENTER.
        assertTrue(area.getRequests().get(1).matches(".*categories=(cpv,crowdsourcing|crowdsourcing,cpv)"));
        await(() -> heard.size() == 1);

        // Removing a listener unregisters only its category's fences, so cpv's three remain
        // stored.
        GeofencingController.removeListener(app, crowdsourcing);
        await(() -> !PlayServicesHost.FENCES.containsKey("mall-3"));
        assertEquals(3, store().getAllGeofences().size());

        // Removing the last listener clears the registered fences, the store and every alarm.
        GeofencingController.removeListener(app, cpv);
        await(() -> PlayServicesHost.FENCES.isEmpty());
        assertTrue(store().getAllGeofences().isEmpty());
        assertTrue(alarms().isEmpty());
        assertEquals(List.of("1 [mall-3]"), heard);
    }

    /** Play services reports the transition of the fence at the location, and the SDK locates itself. */
    private void transition(int transition, double lat, double lng, String fence) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // After Play services reports the transition, the SDK asks for its own location, which
        // locate answers.
        PlayServicesHost.transition(app, transition, location, fence);
        locate(lat, lng);
    }

    @Test
    public void transitionsThroughTheReceiverReachTheListenerAndPostTheVisitOnce() throws Exception {
        fetchAsCpv();
        // ENTER is heard, and shop-1 is recorded as a visit.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 40.0, -8.0, "shop-1");
        await(() -> heard.size() == 1);
        assertTrue(GeofenceUtils.getGeofenceIds(store().loadVisits()).contains("shop-1"));
        // A second ENTER while shop-1 is already visited adds no event, so the next one heard is
        // the DWELL (4).
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, 40.0, -8.0, "shop-1");
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, 40.0, -8.0, "shop-1");
        await(() -> heard.size() == 2);
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, 40.0, -8.0, "shop-1");
        await(() -> heard.size() == 3);
        // The visit is posted after the EXIT (2), once, with the entry's transition and position.
        await(() -> area.getVisits().size() == 1);
        settle();
        assertEquals(List.of("1 [shop-1]", "4 [shop-1]", "2 [shop-1]"), heard);
        // Leaving shop-1 removes its stored visit, and only the macro fence's visit remains.
        assertEquals(List.of("macro"), new ArrayList<>(GeofenceUtils.getGeofenceIds(store().loadVisits())));
        assertEquals(1, area.getVisits().size());
        // Each recorded visit is the path, a space, then the JSON body, so the prefix length
        // strips the path.
        JSONObject visit = new JSONObject(area.getVisits().get(0).substring("/api/v3/visit_geofences ".length()));
        assertEquals("shop-1", visit.getString("geofence_id"));
        assertEquals("enter", visit.getString("transition"));
        assertEquals(40.0, visit.getDouble("lat"), 0);
    }

    @Test
    public void thePollAlarmChecksTheStoredFencesAgainstTheLocation() throws Exception {
        fetchAsCpv();
        // Each round fires the poll alarm (type 3) at 40.0,-8.0. The expected counts are 1, 2 and
        // min(3,2)=2, so the third poll must add nothing.
        for (int poll = 1; poll <= 3; poll++) {
            fire(3);
            locate(40.0, -8.0);
            int entered = Math.min(poll, 2);
            await(() -> heard.size() == entered);
        }
        settle();
        // Entered on the first poll, dwelled on the second (no loitering delay), and no more.
        assertEquals(List.of("1 [shop-1]", "4 [shop-1]"), heard);

        // At 40.005 the device is outside shop-1, so this poll reports its EXIT.
        fire(3);
        locate(40.005, -8.0);
        await(() -> heard.size() == 3);
        assertEquals("2 [shop-1]", heard.get(2));
        // shop-2 counts its visits from the dwell, and posts them to its own visit_url.
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, 40.005, -8.0, "shop-2");
        // The first posted visit is shop-1's after its exit, and the second is shop-2's, posted to
        // its own path.
        await(() -> area.getVisits().size() == 2);
        assertTrue(area.getVisits().toString().contains("/visits/shop-2 {\"geofence_id\":\"shop-2\",\"transition\":\"dwell\""));
    }

    @Test
    public void theSleepAndMacroExpiryAlarmsRefetch() throws Exception {
        GeofencingController.addListener(app, cpv);
        // At 40.0,-8.0 the device is inside shop-1, so the fetch alone produces an ENTER.
        locate(40.0, -8.0);
        await(() -> heard.size() == 1);
        area.setMacroTtl(1000L);
        // Firing the type 2 alarm makes the SDK locate itself and fetch again, giving the second
        // request.
        fire(2);
        locate(40.0, -8.0);
        await(() -> area.getRequests().size() == 2);
        // The refetch keeps shop-1's visit: the device, still inside, dwells instead of entering again.
        await(() -> heard.size() == 2);
        assertEquals(List.of("1 [shop-1]", "4 [shop-1]"), heard);
        // The macro fence of that answer expires a second after it is read.
        await(() -> store().getAllGeofences().stream().anyMatch(fence -> fence.type == 2 && fence.isExpired()));
        // Once the macro fence has expired, firing the type 1 alarm and answering the location
        // leads to a third fetch.
        fire(1);
        locate(40.002, -8.0);
        locate(40.002, -8.0);
        await(() -> area.getRequests().size() == 3);
    }

    @Test
    public void anAdClickSyncsTheAdFencesOnlyWhileVisitTrackingIsOn() throws Exception {
        // The first banner of the test ad data is parsed as a BANNER, so the click carries that
        // ad's fences.
        JSONObject banner = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/ads/ads.json")), "UTF-8")).getJSONObject(0);
        AdClickManager click = new AdClickManager(AdResponseParser.parseAd(banner, AdType.BANNER), null);
        // With visit tracking off, the click is still tracked, but after settling no fence request
        // has been made.
        AdGeofenceManager.setEnabled(app, false);
        click.registerClick(app);
        await(() -> TestServer.start().area(AdsArea.class).getTracked().contains("click?ad=banner-1"));
        settle();
        assertTrue(area.getRequests().isEmpty());

        // With tracking on, the click alone leads to a location request and a cpv fetch. No
        // listener is registered in this test, so the category comes from the ad.
        AdGeofenceManager.setEnabled(app, true);
        click.registerClick(app);
        locate(40.002, -8.0);
        await(() -> PlayServicesHost.FENCES.size() == 3);
        assertEquals(List.of("lat=40.002000&lng=-8.000000&categories=cpv"), area.getRequests());
    }
}
