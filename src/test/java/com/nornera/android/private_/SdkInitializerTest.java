/*
 * Checks SDK start-up under Robolectric. Each test starts the test server, grants the network and
 * Wi-Fi permissions, and builds options with a new ads key and a maps key and secret. It then
 * asserts on the readiness of the ErrorCategory values and on what ConfigProvider reads back for
 * this context.
 */
package com.nornera.android.private_;

import android.Manifest;
import android.app.Application;

import com.nornera.android.NorneRa;
import com.nornera.android.NorneRaOptions;
import com.nornera.android.TestServer;
import com.nornera.android.private_.DevModeChecker.ErrorCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkInitializerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private NorneRaOptions options;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        options = NorneRaOptions.newInstance(context);
        // System.nanoTime makes each run's ads key differ from any key set earlier, so the
        // equality checks against ConfigProvider.getAppId can only pass with this test's key.
        options.setAdsKey("ads-" + System.nanoTime());
        options.setMapsKey("maps-key", "maps-secret");
    }

    @Test
    public void initStoresTheCredentialsAndReadiesTheModules() {
        NorneRa.init(context, options);

        assertTrue(ErrorCategory.SDK.isReady());
        assertTrue(ErrorCategory.ADS.isReady());
        assertEquals(options.getAdsKey(), ConfigProvider.getAppId(context));
        assertEquals("maps-secret", ConfigProvider.getMapsAuthentication(context).getAppSecret());
    }

    @Test
    public void aMissingPermissionFlagsTheSdk() {
        // Only INTERNET is denied. Initialising for the SDK category then leaves SDK not ready,
        // while ADS still reports ready.
        shadowOf(context).denyPermissions(Manifest.permission.INTERNET);

        SdkInitializer.initialize(context, options, ErrorCategory.SDK);

        assertFalse(ErrorCategory.SDK.isReady());
        assertTrue(ErrorCategory.ADS.isReady());
    }

    @Test
    public void ensureInitializedStartsAgainFromTheStoredOptions() {
        // NorneRa.init is never called here. The later assertion on getAppId expects
        // ensureInitialized to find the options built in setUp and initialise from them.
        SdkInitializer.ensureInitialized(context, ErrorCategory.SDK);

        assertTrue(ErrorCategory.SDK.isReady());
        assertEquals(options.getAdsKey(), ConfigProvider.getAppId(context));
    }
}
