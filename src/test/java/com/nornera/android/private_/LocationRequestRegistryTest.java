/*
 * Tests NorneRa's location requests end to end. setUp grants location and Wi-Fi permissions,
 * starts the service, loads three scan results into the Wi-Fi shadow and clears the process-wide
 * location cache by reflection. One-shot requests must answer exactly once, with locations on the
 * main thread. Updates must follow each scan broadcast until they are removed. Wi-Fi being off,
 * unknown access points and a denied permission each lead to a LocationError. A last test covers
 * how LocationResult and LocationData handle mistyped or partial data.
 */
package com.nornera.android.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.nornera.android.NorneRa;
import com.nornera.android.NorneRaService;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.models.Location;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.exceptions.InvalidMappingException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The location calls of NorneRa, through LocationRequestRegistry and NorneRaService, against the
 * location stand-in; the device's Wi-Fi scans come from Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRequestRegistryTest {

    private final List<Object> heard = new ArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationReceived(Location location) {
            // Each location must be delivered on the main looper's thread.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            heard.add(location);
        }

        @Override
        public void onLocationError(LocationError error) {
            heard.add(error);
        }
    };
    private Application app;
    private WifiManager wifi;
    private ServiceController<NorneRaService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = LocationTests.start(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two strong access points and one weak one; from these the requests get the position (20,
        // 20) on floor 1 of r1.
        scan("00:11:22:33:44:01", -50, "00:11:22:33:44:02", -50, "00:11:22:33:44:03", -90);
        // The cache is the process's: it would keep another test's location.
        Field cache = LocationCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        LocationRequestRegistry.unregister(app, listener);
        LocationTests.stop(app, service);
    }

    /**
     * Arguments alternate a BSSID String and an Integer level; an odd count fails on the missing
     * level, and other types fail at the casts.
     */
    private void scan(Object... bssidsAndLevels) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < bssidsAndLevels.length; i += 2) {
            ScanResult result = new ScanResult();
            result.BSSID = (String) bssidsAndLevels[i];
            result.level = (Integer) bssidsAndLevels[i + 1];
            // ScanResult timestamps are microseconds since boot, so elapsed milliseconds are
            // multiplied by 1000.
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
            results.add(result);
        }
        // Only sets what the next scan read returns; nothing is broadcast until a test sends the
        // intent.
        shadowOf(wifi).setScanResults(results);
    }

    /**
     * Lets time pass until the listener has heard the given number of answers, then a little
     * longer so that a further answer would show.
     */
    private void awaitHeard(int count) throws InterruptedException {
        // At most 600 pumps; the loop stops once the count has been reached for 50 pumps in a row,
        // and a count below it starts that run over. The exact assertion afterwards makes an extra
        // answer fail as well.
        for (int i = 0, settled = 0; i < 600 && settled < 50; i++) {
            LocationTests.pump(app, service);
            settled = heard.size() >= count ? settled + 1 : 0;
        }
        assertEquals(count, heard.size());
    }

    /**
     * Lets time pass until the latest answer is a location on the given floor.
     */
    private void awaitFloor(int floor) throws Exception {
        // The latest answer must be a Location, not an error, and on the given floor.
        LocationTests.await(app, service, () -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof Location
                && ((Location) heard.get(heard.size() - 1)).getFloor() == floor);
    }

    @Test
    public void requestLocationAnswersOnceWithTheComputedPositionAndCachesIt() throws Exception {
        NorneRa.requestLocation(app, listener);
        awaitHeard(1);
        Location location = (Location) heard.get(0);
        // The position computed from the three access points: (20, 20) on floor 1 with precision
        // 10 in r1, also kept in the cache.
        assertEquals(20, location.getX(), 0.01);
        assertEquals(20, location.getY(), 0.1);
        assertEquals(1, (int) location.getFloor());
        assertEquals(10, location.getPrecision(), 0.1);
        assertEquals("r1", location.getRetailId());
        assertEquals("r1", LocationCache.getCachedLocation(app).getRetailId());

        // A later scan broadcast must not reach the one-shot listener again, so the count stays at
        // one.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        awaitHeard(1);
    }

    @Test
    public void requestMapsLocationAnswersOnceWithTheIndoorPosition() throws Exception {
        NorneRa.requestMapsLocation(app, listener);
        awaitHeard(1);
        assertEquals(1, (int) ((Location) heard.get(0)).getFloor());
    }

    @Test
    public void mapsLocationUpdatesFollowNewScansUntilRemoved() throws Exception {
        NorneRa.requestMapsLocationUpdates(app, listener);
        // Pumps until the request is in place and checks that nothing arrives before a scan is
        // broadcast.
        awaitHeard(0);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        awaitFloor(1);
        // A single different access point moves the position to floor 2.
        scan("00:11:22:33:44:04", -60);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        awaitFloor(2);

        NorneRa.removeMapsLocationUpdates(app, listener);
        // Runs the main-looper work queued by the removal before the next broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The count must stay where it was: nothing arrives after removal.
        awaitHeard(heard.size());
    }

    @Test
    public void withoutWifiCoarseIsUnavailableAndFineLacksWifi() throws Exception {
        wifi.setWifiEnabled(false);
        NorneRa.requestLocation(app, listener);
        awaitHeard(1);
        NorneRa.requestMapsLocation(app, listener);
        awaitHeard(2);
        // With Wi-Fi off, the coarse request answers UNAVAILABLE and the maps request answers
        // WIFI_UNAVAILABLE.
        assertEquals(LocationError.UNAVAILABLE, heard.get(0));
        assertEquals(LocationError.WIFI_UNAVAILABLE, heard.get(1));
    }

    @Test
    public void unknownAccessPointsGiveUnavailable() throws Exception {
        // An access point the server does not know yields no position.
        scan("66:55:44:33:22:11", -40);
        NorneRa.requestMapsLocation(app, listener);
        awaitHeard(1);
        assertEquals(LocationError.UNAVAILABLE, heard.get(0));
    }

    @Test
    public void coarseRequestWithoutLocationPermissionIsUnauthorized() throws Exception {
        // Only the coarse request is checked here; without the permission it answers UNAUTHORIZED.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NorneRa.requestLocation(app, listener);
        awaitHeard(1);
        assertEquals(LocationError.UNAUTHORIZED, heard.get(0));
    }

    @Test
    public void aMistypedResultIsRefusedWhilePartialResultsAndScanlessDataSerialise() throws Exception {
        try {
            // A z given as text is refused with InvalidMappingException.
            new LocationResult(new JSONObject("{\"x\": 1, \"z\": \"first\"}"));
            fail();
        } catch (InvalidMappingException expected) {
        }
        LocationResult noFloorPrecision = new LocationResult(new JSONObject("{\"x\": 1, \"y\": 2, \"z\": 0, \"precision\": 3}"));
        // With no floor precision in the JSON, the proto's floor precision is 0.
        assertEquals(0, noFloorPrecision.toProto().getLocationData().getFloorPrecision(), 0);
        com.nornera.android.models.LocationData noScan = new com.nornera.android.models.LocationData();
        // A null scan list serialises with no scan results.
        noScan.setScanResults(null, 1);
        assertEquals(0, noScan.toProto().getScanResultCount());
    }
}
