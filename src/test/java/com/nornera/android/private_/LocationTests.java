package com.nornera.android.private_;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.NorneRaService;
import com.nornera.android.TestServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The location tests' SDK, against the stand-ins, with NorneRaService driven by hand.
 */
final class LocationTests {
    /**
     * Shared by pump and stop, so every startCommand across the tests gets a new, larger start id.
     */
    private static int startId;

    /**
     * Initialises the SDK with the permissions granted and Wi-Fi on, and makes the service; it
     * does not get init's start, so it schedules no scans.
     */
    static ServiceController<NorneRaService> start(Application app, String... permissions) throws Exception {
        TestServer.start();
        shadowOf(app).grantPermissions(permissions);
        NorneRaOptions options = NorneRaOptions.newInstance(app);
        options.setAdsKey("ads-app");
        options.setMapsKey("maps-app", "maps-secret");
        SdkInitializer.initialize(app, options, DevModeChecker.ErrorCategory.SDK);
        // Drops the start that init asked for, so the service sees only the intents pump hands it
        // later.
        shadowOf(app).clearStartedServices();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        return Robolectric.buildService(NorneRaService.class).create();
    }

    /**
     * Hands the started intents to the service and lets time pass.
     */
    static void pump(Application app, ServiceController<NorneRaService> service) throws InterruptedException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // The sleep lets background threads run in real time; idleFor then moves the main looper's
        // clock 100 ms on.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void await(Application app, ServiceController<NorneRaService> service, Callable<Boolean> condition) throws Exception {
        // At most 300 rounds: about 3 s of sleeping and 30 s of looper time before the assertion
        // fails.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            pump(app, service);
        }
        // Checked once more, so running out of rounds fails the test.
        assertTrue(condition.call());
    }

    /**
     * The service's tracker would go on publishing into the next test.
     */
    static void stop(Application app, ServiceController<NorneRaService> service) throws Exception {
        service.withIntent(new Intent("in.ubee.service.stop")).startCommand(0, ++startId);
        await(app, service, () -> shadowOf(service.get()).isStoppedBySelf());
    }
}
