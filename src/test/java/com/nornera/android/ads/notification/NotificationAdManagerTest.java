/*
 * Robolectric tests of NorneRa's notification ad calls. With the ad enabled, the SDK's location
 * requests fetch an ad that can be read, posted as a notification, tapped through AdActivity and
 * discarded. With the ad disabled, a location request still yields a location but no ad. setUp
 * initializes the SDK with ads and maps keys, fakes one Wi-Fi scan result, creates NorneRaService
 * without starting it, and sets a food category request. serve delivers started service intents to
 * that service by hand, so the SDK's service work runs only while serve loops.
 */
package com.nornera.android.ads.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.nornera.android.NorneRa;
import com.nornera.android.NorneRaOptions;
import com.nornera.android.NorneRaService;
import com.nornera.android.TestServer;
import com.nornera.android.R;
import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.AdsTests;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.LocationServiceController;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.models.Category;
import com.nornera.android.models.Location;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.SdkInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The notification ad calls of NorneRa: the ads follow the location service's requests with the
 * advertisement flag, against the location and ads stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAdManagerTest {

    /**
     * The ad's id also serves as the notification's tag, posted with id 1.
     */
    private static final String ID = "notification-1";
    private Application app;
    private Activity activity;
    private NotificationManager notifications;
    private ServiceController<NorneRaService> service;
    /**
     * Raised once per delivered intent, so each startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        NorneRaOptions options = NorneRaOptions.newInstance(app);
        options.setAdsKey("ads-app");
        options.setMapsKey("maps-app", "maps-secret");
        SdkInitializer.initialize(app, options, DevModeChecker.ErrorCategory.SDK);
        // The service gets only the intents the test hands it.
        shadowOf(app).clearStartedServices();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A single scan result with a strong signal, timestamped in microseconds since boot as
        // ScanResult.timestamp expects, so the scan counts as current.
        wifi.setWifiEnabled(true);
        ScanResult result = new ScanResult();
        result.BSSID = "00:11:22:33:44:01";
        result.level = -50;
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only created here. Its commands come from serve.
        service = Robolectric.buildService(NorneRaService.class).create();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationAdRequest request = new NotificationAdRequest();
        request.setCategories(Collections.singletonList(new Category("food", "Food")));
        // The category request is set before any test enables the ad, so the first fetch already
        // uses it.
        NorneRa.setNotificationAdRequest(app, request);
    }

    /** Hands the started intents to the service until the condition holds. */
    private void serve(Callable<Boolean> condition) throws Exception {
        AdsTests.await(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Replays every intent the SDK started into the one service instance, in order.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // 100 ms of looper time per pass lets scheduled and posted work run before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    @Test
    public void enabledAdFollowsTheLocationAndIsShownOpenedAndDiscarded() throws Exception {
        // Enabling takes an activity, and the flag is then readable through the application
        // context.
        NorneRa.setNotificationAdEnabled(activity, true);
        assertTrue(NorneRa.isNotificationAdEnabled(app));
        serve(() -> NorneRa.getNotificationById(app, ID) != null);
        NotificationAdResponse ad = NorneRa.getNotificationById(app, ID);
        assertEquals("Lunch at the food court", ad.getTitle());
        assertTrue(ad.getImageUrl().endsWith("image.png"));

        // Clears notifications so the lookup below can only find the one that showNotificationById
        // posts.
        notifications.cancelAll();
        NorneRa.showNotificationById(app, ID);
        Notification notification = shadowOf(notifications).getNotification(ID, 1);
        assertEquals("Lunch at the food court", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Soup and bread for two, today only", notification.extras.getString(Notification.EXTRA_TEXT));

        // The tap counts the click and opens the notification ad's screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        AdActivity click = Robolectric.buildActivity(AdActivity.class, tap).setup().get();
        // The tap's AdActivity counts the click and starts a second AdActivity that shows the ad's
        // title.
        AdActivity screen = Robolectric.buildActivity(AdActivity.class, shadowOf(click).getNextStartedActivity()).setup().get();
        assertEquals("Lunch at the food court", ((TextView) screen.findViewById(R.id.ilm_title)).getText().toString());
        AdsTests.await(() -> AdsTests.tracked().contains("click?ad=" + ID));

        // Discarding removes both the posted notification and the stored ad; a second discard
        // finds nothing and returns false.
        assertTrue(NorneRa.discardNotificationById(app, ID));
        assertNull(shadowOf(notifications).getNotification(ID, 1));
        assertNull(NorneRa.getNotificationById(app, ID));
        assertFalse(NorneRa.discardNotificationById(app, ID));
    }

    @Test
    public void disabledRequestsNoAd() throws Exception {
        NorneRa.setNotificationAdEnabled(activity, false);
        assertFalse(NorneRa.isNotificationAdEnabled(app));
        // Disabling starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        // An advertisement request is made explicitly, but with the ad disabled it must still
        // produce no ad.
        LocationServiceController.requestAdvertisement(app);
        final List<Location> heard = new ArrayList<>();
        NorneRa.requestLocation(app, new LocationListener() {
            @Override
            public void onLocationReceived(Location location) {
                heard.add(location);
            }

            @Override
            public void onLocationError(LocationError error) {
            }
        });
        serve(() -> !heard.isEmpty());
        // After the location arrives, half a second of real time and an idle give any late ad work
        // time to appear before checking that no ad is stored or posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NorneRa.getNotificationById(app, ID));
        assertEquals(0, shadowOf(notifications).size());
    }
}
