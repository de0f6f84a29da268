/*
 * Runs ExampleActivity inside one Robolectric test. It starts both servers on ports the system
 * picks, points the SDK and the push layer at them, grants permissions, and gives the device a
 * two-network Wi-Fi scan and a GPS fix. It then pumps the main looper in a loop. Each pass of the
 * loop delivers started services to one NorneRaService controller, builds any started activity,
 * closes activities that have been open for more than one second, and fires one geofence entry
 * once a fence is registered. The loop stops when the activity reports finished or after 90
 * seconds. The assertion checks only that flag.
 */
package com.nornera.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.igexin.base.core.config.SdkConfig;
import com.igexin.stub.PushServer;
import com.nornera.android.NorneRaService;
import com.nornera.stub.BackendServer;
import com.nornera.stub.PlayServicesHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs ExampleActivity with Robolectric as its Android host and the stand-ins from stubs/ as its
 * servers (`mvn -q -Pexample test`). The host grants the permissions the app declares, gives the
 * device a Wi-Fi scan, starts the services and activities that the app starts, and plays the user
 * who closes a full-screen ad after a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayServicesHost.Availability.class, PlayServicesHost.Geofencing.class},
        instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.location"})
public class ExampleRun
{
    @Test
    public void run() throws Exception
    {
        // Port 0 lets the system pick a free port, and getUrl reports the address that was bound.
        BackendServer backend = new BackendServer(0, Paths.get("stubs/data"));
        System.setProperty("nornera.server", backend.getUrl());
        PushServer push = new PushServer(0);
        // Host and port are set before the activity starts, because ConnectTask reads them only
        // when it connects.
        SdkConfig.socketHost = "127.0.0.1";
        SdkConfig.socketPort = push.getPort();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> scan = new ArrayList<>();
        for (String bssid : new String[]{"00:11:22:33:44:01", "00:11:22:33:44:02"})
        {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            // The signal level is -50 dBm. ScanResult.timestamp is in microseconds since boot,
            // hence the multiplication of the millisecond clock by 1000.
            result.level = -50;
            result.timestamp = SystemClock.elapsedRealtime() * 1000;
            scan.add(result);
        }
        shadowOf(wifi).setScanResults(scan);
        android.location.Location gps = new android.location.Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(40.0);
        gps.setLongitude(-8.0);
        gps.setAccuracy(20);
        gps.setTime(System.currentTimeMillis());
        // This fix, at 40.0, -8.0 with 20 m accuracy, is also passed as the location of the
        // geofence transition below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);

        // setup runs create, start and resume, so onCreate starts the chain before the loop
        // begins.
        ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // One service controller is created once, and every started service intent is delivered to
        // it.
        ServiceController<NorneRaService> service = Robolectric.buildService(NorneRaService.class).create();
        // Maps each opened screen to the uptime at which it was built, for the one-second close
        // rule.
        Map<ActivityController<?>, Long> screens = new HashMap<>();
        int startId = 0;
        boolean entered = false;
        for (long end = System.currentTimeMillis() + 90_000; !example.isFinishedExample()
                && System.currentTimeMillis() < end; )
        {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            {
                // Each delivered intent gets the next start id, beginning at 1.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            {
                // Builds and sets up whatever activity class the intent names, such as a
                // full-screen ad, and records when it was opened.
                screens.put(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup(), SystemClock.uptimeMillis());
            }
            // Iterates over a copy, because screens are removed inside the loop.
            for (ActivityController<?> screen : new ArrayList<>(screens.keySet()))
            {
                // A screen more than 1000 ms old gets a back press and is then torn down. This
                // plays the user closing the ad, which the example waits for in onAdClosed.
                if (SystemClock.uptimeMillis() - screens.get(screen) > 1000)
                {
                    screen.get().onBackPressed();
                    screen.pause().stop().destroy();
                    screens.remove(screen);
                }
            }
            // The entered flag keeps the entry to one event for the whole run.
            if (!entered && !PlayServicesHost.FENCES.isEmpty())
            {
                // The user walks into the first fence that Play services watches.
                String fence = PlayServicesHost.FENCES.keySet().iterator().next();
                PlayServicesHost.transition(app, Geofence.GEOFENCE_TRANSITION_ENTER, gps, fence);
                entered = true;
            }
            // Advances the looper's clock by 50 ms and runs what is due, which drives the 100 ms
            // polls and the one-second close rule. The sleep gives background threads time between
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The push server is closed before the assertion, so it is closed even when the assertion
        // fails.
        push.close();
        assertTrue("the example did not finish", example.isFinishedExample());
    }
}
