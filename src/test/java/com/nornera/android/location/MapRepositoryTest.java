/*
 * Initialises the SDK with a maps key, then loads one floor map of a retail from the test server.
 * It checks the map's width, a name lookup at a point, and that an unknown floor id fails with
 * NorneRaException.
 */
package com.nornera.android.location;

import android.content.Context;
import android.graphics.PointF;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.TestServer;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.SdkInitializer;
import com.nornera.android.resources.exception.NorneRaException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MapRepositoryTest
{
    @Test
    public void loadsAFloorMapOfItsOwnOnTheCallingThread() throws Exception
    {
        TestServer.start();
        Context context = RuntimeEnvironment.getApplication();
        NorneRaOptions options = NorneRaOptions.newInstance(context);
        options.setMapsKey("maps-key", "maps-secret");
        SdkInitializer.initialize(context, options, DevModeChecker.ErrorCategory.SDK);

        // The map is returned directly to the caller on the test thread, so no looper or listener
        // is involved.
        MapSvgObject map = MapRepository.loadMap(context, "mall-1", "m1-f1", true);
        assertEquals(400, map.getFloorWidth(), 0);
        // (300, 80) lies inside the shape named "store.202" in the served floor.
        assertEquals("store.202", map.findNameAt(new PointF(300, 80)));
        // A second load of the same floor gives a distinct object, not one shared instance.
        assertNotSame(map, MapRepository.loadMap(context, "mall-1", "m1-f1", true));
        try
        {
            MapRepository.loadMap(context, "mall-1", "nowhere", true);
            fail();
        }
        catch (NorneRaException expected)
        {
        }
    }
}
