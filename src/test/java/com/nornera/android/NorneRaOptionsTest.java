/*
 * Checks that option setters persist, so getInstance sees values written through another instance,
 * and that clear resets them to defaults, with logging back on and the cache size back to
 * 10485760. It also checks that development mode depends on the device's Android id being in the
 * listed ids.
 */
package com.nornera.android;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NorneRaOptionsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void optionsPersistAcrossInstancesUntilWiped() {
        NorneRaOptions options = NorneRaOptions.newInstance(context);
        options.setAdsKey("ads-key");
        options.setMapsKey("maps-key", "maps-secret");
        options.setLogEnabled(false);
        options.setCacheSize(2048);

        NorneRaOptions again = NorneRaOptions.getInstance(context);
        assertEquals("ads-key", again.getAdsKey());
        assertEquals("maps-key", again.getMapsKey());
        assertEquals("maps-secret", again.getMapsSecret());
        assertFalse(again.isLogEnabled());
        assertEquals(2048, again.getCacheSize());

        assertTrue(again.clear());
        assertNull(again.getAdsKey());
        assertTrue(again.isLogEnabled());
        assertEquals(10485760L, again.getCacheSize());

        again.setAdsKey("other");
        // A fresh newInstance does not carry the key set on again after clear.
        assertNull(NorneRaOptions.newInstance(context).getAdsKey());
    }

    @Test
    public void developmentDevicesMatchThisDevice() {
        // Robolectric lets the test write the Android id the options compare against.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        NorneRaOptions options = NorneRaOptions.newInstance(context);

        options.setDevelopmentDevices("device-0", "device-1");
        assertTrue(options.isDevelopmentEnvironment());

        options.setDevelopmentDevices("device-2");
        // The second call replaces the list rather than adding to it, so device-1 no longer
        // matches.
        assertFalse(options.isDevelopmentEnvironment());
    }
}
