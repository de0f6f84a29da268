/*
 * Tests crowdsourcing sessions, which hold a wake lock; the tests watch the latest wake lock to
 * see sessions start and end. The first test runs through the service: a scan of a known access
 * point yields a location in mall-1 and starts a session, the test server receives a fingerprint,
 * and three scans of an unknown access point end the session. The second test drives its own
 * listener directly with geofence events, location errors and saved timestamps. The listener
 * singleton is cleared by reflection before and after each test.
 */
package com.nornera.android.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.nornera.android.NorneRa;
import com.nornera.android.NorneRaService;
import com.nornera.android.TestServer;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.models.Location;
import com.nornera.stub.TrackingArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Crowdsourcing sessions, started by init on a device with a gyroscope and the wake lock
 * permission, against the stand-in's test retail (mall-1, whose cs_level asks for crowdsourcing).
 */
@RunWith(RobolectricTestRunner.class)
public class CrowdsourcingLocationListenerTest {
    /**
     * A CopyOnWriteArrayList lets the await conditions read the list while the listener appends to
     * it.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationReceived(Location location) {
            heard.add(location);
        }

        @Override
        public void onLocationError(LocationError error) {
            heard.add(error);
        }
    };
    private Application app;
    private WifiManager wifi;
    private TrackingArea area;
    private ServiceController<NorneRaService> service;

    @Before
    public void setUp() throws Exception {
        // Fingerprints the server kept from earlier tests are dropped, so the first one seen here
        // comes from this test.
        area = TestServer.start().area(TrackingArea.class);
        area.getFingerprints().clear();
        app = RuntimeEnvironment.getApplication();
        // A gyroscope must be present before the listener is built for sessions to start.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // With the singleton cleared before the service starts, it is rebuilt with this test's app
        // and sensors.
        resetListener();
        // WAKE_LOCK is granted because a session holds a wake lock.
        service = LocationTests.start(app, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The singleton keeps the app, permissions and sensors it was made with; later tests get their
     * own.
     */
    @After
    public void tearDown() throws Exception {
        NorneRa.removeMapsLocationUpdates(app, listener);
        // Stopping the session releases its wake lock, and unregistering removes the singleton's
        // location request before the service stops.
        CrowdsourcingLocationListener.getInstance(app).stopSession();
        LocationRequestRegistry.unregister(app, CrowdsourcingLocationListener.getInstance(app));
        LocationTests.stop(app, service);
        resetListener();
    }

    /**
     * Sets the private static instance field to null, so the next getInstance builds a new
     * listener.
     */
    private static void resetListener() throws Exception {
        Field instance = CrowdsourcingLocationListener.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        LocationTests.await(app, service, condition);
    }

    private void scan(String bssid) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = -50;
        // ScanResult timestamps are microseconds since boot, so elapsed milliseconds are
        // multiplied by 1000 to make the result current.
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        // The broadcast tells the receivers that the shadow's new results are ready.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private static boolean sessionHeld() {
        // Only the most recently created wake lock is checked.
        return ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void aResultAskingForItStartsASessionThatUploadsFingerprintsUntilThreeErrors() throws Exception {
        NorneRa.requestMapsLocationUpdates(app, listener);
        // One pass lets queued work run, so the request is in place before the first scan.
        await(() -> true);
        scan("00:11:22:33:55:01");
        await(CrowdsourcingLocationListenerTest::sessionHeld);

        // A scan now, and again only if no fingerprint follows, since a late scan reads the next results.
        int[] polls = {0};
        await(() -> {
            // The count lives in an array so the lambda can change it; a scan goes out on poll 0,
            // 50, 100 and so on.
            if (polls[0]++ % 50 == 0) {
                scan("00:11:22:33:55:01");
            }
            return !area.getFingerprints().isEmpty();
        });
        // The fingerprint pairs the position found for the known access point, (3, 160) in mall-1,
        // with its scan; the MAC is the BSSID's six bytes read as one number.
        FingerprintProtos.Fingerprint fingerprint = area.getFingerprints().get(0);
        assertEquals("mall-1", fingerprint.getLocation().getRetailId());
        assertEquals(3, fingerprint.getLocation().getLocationData().getX(), 0.01);
        assertEquals(160, fingerprint.getLocation().getLocationData().getY(), 0.01);
        assertEquals(0x001122335501L, fingerprint.getScan().getSignals(0).getMac());
        assertEquals(-50, fingerprint.getScan().getSignals(0).getLevel());

        // Each scan of an unknown BSSID yields one UNAVAILABLE error; the session must still be
        // held before the first, second and third error, and be released after the third.
        for (int errors = 1; errors <= 3; errors++) {
            assertTrue(sessionHeld());
            // Copied into an effectively final local so the lambda can use it.
            int count = errors;
            scan("66:55:44:33:22:11");
            await(() -> heard.stream().filter(LocationError.UNAVAILABLE::equals).count() >= count);
        }
        await(() -> !sessionHeld());
    }

    @Test
    public void geofencesStartAndEndSessionsWhichEndAfterTheirDurationOrTheirOwnThreeErrors() throws Exception {
        // A listener of its own, not the singleton, so the service's state does not mix in;
        // finally unregisters it.
        CrowdsourcingLocationListener sessions = new CrowdsourcingLocationListener(app);
        CrowdSourcingConfig config = ConfigManager.getCrowdSourcingConfig(app);
        try {
            // Entering a geofence starts a session at once, and three errors end it.
            sessions.onEvent(Geofence.GEOFENCE_TRANSITION_ENTER, Collections.emptyList(), null);
            assertTrue(sessionHeld());
            for (int i = 0; i < 3; i++) {
                sessions.onLocationError(LocationError.UNAVAILABLE, null);
            }
            assertFalse(sessionHeld());

            // A dwell right after a session does not start a new one.
            sessions.onEvent(Geofence.GEOFENCE_TRANSITION_DWELL, Collections.emptyList(), null);
            assertFalse(sessionHeld());
            // With the saved timestamp moved back by the inactive time plus 1 ms, a dwell starts a
            // session, and a single error leaves it held.
            sessions.saveTimestamp(app, System.currentTimeMillis() - config.getInactiveTime() - 1);
            sessions.onEvent(Geofence.GEOFENCE_TRANSITION_DWELL, Collections.emptyList(), null);
            sessions.onLocationError(LocationError.UNAVAILABLE, null);
            assertTrue(sessionHeld());
            // With the timestamp moved back by the active time plus 1 ms, checkAndStart finds the
            // session past its length and ends it.
            sessions.saveTimestamp(app, System.currentTimeMillis() - config.getActiveTime() - 1);
            sessions.checkAndStart();
            assertFalse(sessionHeld());

            // Timestamp 0 lies far in the past, so the enter event starts a session and the exit
            // event ends it.
            sessions.saveTimestamp(app, 0);
            sessions.onEvent(Geofence.GEOFENCE_TRANSITION_ENTER, Collections.emptyList(), null);
            assertTrue(sessionHeld());
            sessions.onEvent(Geofence.GEOFENCE_TRANSITION_EXIT, Collections.emptyList(), null);
            assertFalse(sessionHeld());
        } finally {
            LocationRequestRegistry.unregister(app, sessions);
        }
    }
}
