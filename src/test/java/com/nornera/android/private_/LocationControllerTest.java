/*
 * Tests that maps location updates through the service start from a Wi-Fi fix and then move with
 * detected steps. setUp grants location and Wi-Fi permissions, gives the Wi-Fi shadow one known
 * access point, and adds an accelerometer and a magnetometer to the sensor shadow. The test waits
 * for the first fix at (3, 160) on floor 0 of mall-1 and waits until the service listens to the
 * magnetometer. It then feeds sensor events for seven steps at bearing 193 degrees. The position
 * must move south while the map keeps it inside, and the heading must match the bearing.
 */
package com.nornera.android.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.nornera.android.NorneRa;
import com.nornera.android.NorneRaService;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.models.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Indoor tracking on the stand-in's test retail (mall-1, 10 map units a metre): maps location
 * updates through NorneRaService, Wi-Fi fixes from the location stand-in, steps from Robolectric's
 * sensor shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationControllerTest {
    /**
     * Used only for the magnetic declination that walk subtracts from the true bearing.
     */
    private static final double LAT = -23.5505;
    private static final double LNG = -46.6333;

    private final List<Location> heard = new CopyOnWriteArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationReceived(Location location) {
            heard.add(location);
        }

        @Override
        public void onLocationError(LocationError error) {
        }
    };
    private Application app;
    private ServiceController<NorneRaService> service;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Sensor event time in nanoseconds, starting at one second and advanced by 20 ms for each
     * sample.
     */
    private long sensorTime = 1_000_000_000L;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = LocationTests.start(app, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        ScanResult scan = new ScanResult();
        scan.BSSID = "00:11:22:33:55:01";
        scan.level = -50;
        scan.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(scan));
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    @After
    public void tearDown() throws Exception {
        LocationRequestRegistry.unregister(app, listener);
        LocationTests.stop(app, service);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        LocationTests.await(app, service, condition);
    }

    private Location last() {
        // The latest location heard; callers first wait until at least one has arrived.
        return heard.get(heard.size() - 1);
    }

    private void sense(Sensor sensor, double x, double y, double z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(sensorTime)
                .setValues(new float[]{(float) x, (float) y, (float) z}).build());
    }

    /**
     * The device lies flat, pointing at the given true bearing; then it takes steps, each a peak of
     * the acceleration, 20 ms a sample.
     */
    private void walk(double bearingDegrees, int steps) {
        // The magnetometer points to magnetic north, so the declination at LAT, LNG, altitude 0
        // and the current time is taken off the true bearing.
        double magnetic = Math.toRadians(bearingDegrees
                - new GeomagneticField((float) LAT, (float) LNG, 0, System.currentTimeMillis()).getDeclination());
        // Half a second (25 samples of 20 ms) lying flat with gravity on z, so the heading settles
        // before the steps.
        for (int i = 0; i < 25; i++, sensorTime += 20_000_000L) {
            sense(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH);
            // With the device flat and pointing at the magnetic angle, north lies at that angle to
            // its y axis, which gives x = -20·sin and y = 20·cos.
            sense(magnetometer, -20 * Math.sin(magnetic), 20 * Math.cos(magnetic), -30);
        }
        // Each step is one sine period of 25 samples, half a second, swinging 4 m/s² around
        // gravity; 7 steps make 175 samples.
        for (int i = 0; i < steps * 25; i++, sensorTime += 20_000_000L) {
            sense(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH + 4 * Math.sin(2 * Math.PI * i / 25));
        }
    }

    @Test
    public void stepsMoveTheMapsPositionBetweenFixesInsideTheMapWithTheHeading() throws Exception {
        NorneRa.requestMapsLocationUpdates(app, listener);
        await(() -> true);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        await(() -> !heard.isEmpty());
        assertEquals(3, last().getX(), 0.01);
        assertEquals(160, last().getY(), 0.01);
        assertEquals(0, (int) last().getFloor());
        assertEquals("mall-1", last().getRetailId());
        // The cached location's out timestamp must be within a minute of now.
        assertEquals(System.currentTimeMillis(), LocationCache.getCachedLocation(app).getOutTimestamp(), 60_000);

        // The walk is sent only after the service has registered for the magnetometer, or its
        // events would go unheard.
        await(() -> !sensors.getListeners().isEmpty() && sensors.hasListener(sensors.getListeners().get(0), magnetometer));
        // Seven steps 13 degrees west of south: walked on without the map's zones, they end at x = -8.
        walk(193, 7);
        // Waits until the steps have moved the position south, past y = 185.
        await(() -> last().getY() > 185);
        // Then 20 more updates must arrive, so the position has settled before it is checked.
        int faded = heard.size() + 20;
        await(() -> heard.size() > faded);
        Location walked = last();
        // The map holds the position inside it: x stays above -1 and y below 225.
        assertTrue(walked.getX() > -1);
        assertTrue(walked.getY() < 225);
        assertEquals(0, (int) walked.getFloor());
        // The heading is 193° in radians brought into the range -π to π: 193° becomes -167°, about
        // -2.915 rad.
        assertEquals(Math.IEEEremainder(Math.toRadians(193), 2 * Math.PI), walked.getAngle(), 0.02);
    }
}
