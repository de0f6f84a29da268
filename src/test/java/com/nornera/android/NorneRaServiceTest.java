/*
 * Starts NorneRaService commands through Robolectric and checks how they switch the location
 * service on or off and whether the service stops itself. The SDK is initialized against the local
 * backend with an ads key, and a new service is created around each test. Work happens off the
 * test thread, so the checks poll.
 */
package com.nornera.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.nornera.android.core.communication.AdsAuthentication;
import com.nornera.android.location.LocationServiceController;
import com.nornera.android.private_.ConfigProvider;
import com.nornera.android.private_.DevModeChecker.ErrorCategory;
import com.nornera.android.private_.SdkInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NorneRaServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<NorneRaService> service;

    @Before
    @After
    public void initialize() throws Exception {
        TestServer.start();
        NorneRaOptions options = NorneRaOptions.newInstance(context);
        options.setAdsKey("ads-app");
        SdkInitializer.initialize(context, options, ErrorCategory.SDK);
        service = Robolectric.buildService(NorneRaService.class).create();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 seconds.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private boolean stopped() {
        // Robolectric's shadow records whether the service called stopSelf.
        return shadowOf(service.get()).isStoppedBySelf();
    }

    @Test
    public void authenticationTokenIsStoredAndEnablesTheService() throws Exception {
        // A token for another app id than the one in the options.
        final AdsAuthentication token = new AdsAuthentication(context, "other-app");
        service.withIntent(new Intent("in.ubee.message.wifi_unavailable")
                .putExtra("in.ubee.service.authentication_token", token)).startCommand(0, 1);
        await(() -> LocationServiceController.isEnabled(context));
        // The stored token must be the very object put in the extra.
        assertSame(token, ConfigProvider.getAdsAuthentication(context));

        // The same action without a token, as start id 2, disables location and stops the service.
        service.withIntent(new Intent("in.ubee.message.wifi_unavailable")).startCommand(0, 2);
        await(() -> !LocationServiceController.isEnabled(context) && stopped());
    }

    @Test
    public void stopActionStopsTheService() throws Exception {
        service.withIntent(new Intent("in.ubee.service.stop")).startCommand(0, 1);
        await(this::stopped);
    }

    @Test
    public void withLocationDisabledEveryActionStopsAndDisables() throws Exception {
        LocationServiceController.enable(context);
        // With the location category disabled, even a location request disables location and stops
        // the service.
        ErrorCategory.LOCATION.disable();
        service.withIntent(new Intent("in.ubee.service.request_location")).startCommand(0, 1);
        await(() -> !LocationServiceController.isEnabled(context) && stopped());
    }
}
