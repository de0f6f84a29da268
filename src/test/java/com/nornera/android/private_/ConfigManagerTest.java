/*
 * Checks that ConfigManager, once every cached config is cleared, fetches the SDK, location, ads,
 * crowd-sourcing and analytics configs from the test server, stores them and serves the stored
 * values afterwards. loadConfigs answers through a ResultListener, so the outcome is handed over a
 * blocking queue and the test waits up to ten seconds for it.
 */
package com.nornera.android.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornera.android.TestServer;
import com.nornera.android.resources.exception.NorneRaException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Test
    public void expiredConfigsAreFetchedStoredAndReadBack() throws Exception {
        TestServer.start();
        Context context = RuntimeEnvironment.getApplication();
        for (AbstractConfig config : new AbstractConfig[] {ConfigManager.getSdkConfig(context),
                ConfigManager.getLocationConfig(context), ConfigManager.getAdsConfig(context),
                ConfigManager.getCrowdSourcingConfig(context), ConfigManager.getAnalyticsConfig(context)}) {
            // Clearing all five configs first gives loadConfigs something to fetch; its true
            // return here and its false return at the end depend on that.
            config.clear(context);
        }
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

        assertTrue(ConfigManager.loadConfigs(context, new ResultListener<List<AbstractConfig>>() {
            @Override
            public void onSuccess(List<AbstractConfig> response) {
                results.add(response);
            }

            @Override
            public void onError(NorneRaException error) {
                results.add(error);
            }
        }));
        // poll returns null if nothing arrives within the timeout; an error object would fail the
        // cast to List.
        List<?> configs = (List<?>) results.poll(10, TimeUnit.SECONDS);
        assertFalse(configs.contains(null));
        assertEquals(5000, ConfigManager.getLocationConfig(context).getFineLocationInterval());
        // A newly built LocationConfig reads the stored values too, not only the manager's
        // instance.
        assertEquals(5, new LocationConfig(context).getThresholdForLocationFailures());
        assertFalse(ConfigManager.getSdkConfig(context).isExpired());
        // All configs are fresh now, so a second load returns false, here with a null listener.
        assertFalse(ConfigManager.loadConfigs(context, null));
    }
}
