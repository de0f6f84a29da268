/*
 * Exercises the retail requests against the local backend set up in setUp, with a maps key and the
 * SDK initialized. Each test passes a listener built by Answer, pumps the main looper until a
 * callback has run, then checks the returned models. Several tests also read RetailCache to see
 * what the request stored.
 */
package com.nornera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import com.nornera.android.core.communication.listeners.ImageRequestListener;
import com.nornera.android.core.communication.listeners.RetailMapImageRequestListener;
import com.nornera.android.core.communication.listeners.RetailMapsRequestListener;
import com.nornera.android.core.communication.listeners.RetailsRequestListener;
import com.nornera.android.core.communication.listeners.StoresRequestListener;
import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.RetailCache;
import com.nornera.android.private_.SdkInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;

/**
 * Every test here needs the backend started, the system property pointing at it, and the SDK
 * initialized with a maps key before a request.
 */
@RunWith(RobolectricTestRunner.class)
public class NorneRaRetailTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        NorneRaOptions options = NorneRaOptions.newInstance(context);
        options.setMapsKey("maps-key", "maps-secret");
        SdkInitializer.initialize(context, options, DevModeChecker.ErrorCategory.SDK);
    }

    /** Any of NorneRa's request listeners, as an app passes it; keeps what the main thread got. */
    static class Answer {
        Object value;
        boolean done;

        <L> L as(Class<L> type) {
            // A dynamic proxy works for any listener interface, so one helper serves every request
            // type; the handler returns null, matching void callbacks.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                value = args[0];
                done = true;
                return null;
            }));
        }

        Object await() throws InterruptedException {
            for (int i = 0; i < 3000 && !done; i++) {
                Thread.sleep(10);
                // Robolectric runs main-looper work only when idled, so callbacks posted to the
                // main thread run here on the test thread; 3000 rounds of 10 ms allow about 30
                // seconds.
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", done);
            return value;
        }
    }

    @Test
    public void retailsAreListed() throws Exception {
        Answer result = new Answer();
        NorneRa.requestRetails(context, result.as(RetailsRequestListener.class));

        List<?> retails = (List<?>) result.await();
        assertEquals(2, retails.size());
        Retail first = (Retail) retails.get(0);
        assertEquals("mall-1", first.getId());
        assertEquals("Harbour Mall", first.getName());
        assertEquals(-23.5505, first.getLatitude(), 1e-9);
        assertEquals(4, first.getAreasAmmount());
        assertEquals("mall-2", ((Retail) retails.get(1)).getId());
    }

    @Test
    public void mapsAreListedAndKeptForTheMapView() throws Exception {
        Answer result = new Answer();
        NorneRa.requestMaps(context, "mall-1", result.as(RetailMapsRequestListener.class));

        List<?> maps = (List<?>) result.await();
        assertEquals(2, maps.size());
        RetailMap upper = (RetailMap) maps.get(0);
        assertEquals("m1-f1", upper.getId());
        assertEquals(1, upper.getFloor());
        assertEquals("Ground floor", ((RetailMap) maps.get(1)).getName());
        // The listed maps are also stored in the cache for mall-1.
        assertEquals(maps, new RetailCache(context, "mall-1").getRetailMaps());
    }

    @Test
    public void storesAreListedWithTheirShapesAndCategories() throws Exception {
        Answer result = new Answer();
        NorneRa.requestStores(context, "mall-1", Locale.US, result.as(StoresRequestListener.class));

        List<?> stores = (List<?>) result.await();
        assertEquals(4, stores.size());
        // The fourth store in response order is the one checked in detail.
        Store toys = (Store) stores.get(3);
        assertEquals("202", toys.getId());
        assertEquals("store.202", toys.getSvgId());
        assertEquals("m1-f1", toys.getRetailMapId());
        assertEquals(1.5708f, toys.getTextRectAngle(), 1e-6f);
        assertEquals(300f, toys.getPoint().x, 0f);
        assertEquals("other", toys.getCategories().get(1).getId());
        assertEquals(4, new RetailCache(context, "mall-1").getStores().size());
        // The cached stores belong to the locale they were fetched in, so under another default
        // locale the cache has none.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertNull(new RetailCache(context, "mall-1").getStores());
        } finally {
            // Restores US, the locale used by the request above.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapImageIsAFloorWithItsStores() throws Exception {
        Answer result = new Answer();
        NorneRa.requestMapImage(context, "mall-1", "m1-f1", result.as(RetailMapImageRequestListener.class));

        MapSvgObject map = (MapSvgObject) result.await();
        assertEquals(400f, map.getFloorWidth(), 0f);
        // Each point lies inside one store's shape on the 400-wide floor.
        assertEquals("store.201", map.findNameAt(new PointF(100, 80)));
        assertEquals("store.202", map.findNameAt(new PointF(300, 100)));
        assertEquals(2, map.getStores().size());
        MapSvgObject cached = new RetailCache(context, "mall-1").getMapSvg("m1-f1");
        // The cache yields a separately built object, yet hit-testing gives the same store.
        assertNotSame(map, cached);
        assertEquals("store.202", cached.findNameAt(new PointF(300, 100)));
    }

    @Test
    public void imageAndThumbnailAreBitmaps() throws Exception {
        Answer image = new Answer();
        NorneRa.requestRetailImage(context, "mall-1", image.as(ImageRequestListener.class));
        Bitmap bitmap = (Bitmap) image.await();
        assertEquals(48, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());

        Answer thumb = new Answer();
        NorneRa.requestRetailImageThumbNail(context, "mall-2", thumb.as(ImageRequestListener.class));
        assertEquals(16, ((Bitmap) thumb.await()).getWidth());
    }

    @Test
    public void unknownRetailOrMapFailsEveryCall() throws Exception {
        Answer maps = new Answer();
        NorneRa.requestMaps(context, "nowhere", maps.as(RetailMapsRequestListener.class));
        Answer stores = new Answer();
        NorneRa.requestStores(context, "nowhere", Locale.US, stores.as(StoresRequestListener.class));
        Answer svg = new Answer();
        // All five requests are started before any is awaited; an answer that comes early stays
        // stored in its Answer.
        NorneRa.requestMapImage(context, "mall-1", "m9", false, svg.as(RetailMapImageRequestListener.class));
        Answer image = new Answer();
        NorneRa.requestRetailImage(context, "nowhere", false, image.as(ImageRequestListener.class));
        Answer thumb = new Answer();
        NorneRa.requestRetailImageThumbnail(context, "nowhere", false, thumb.as(ImageRequestListener.class));

        for (Answer result : new Answer[] {maps, stores, svg, image, thumb}) {
            assertTrue(result.await() instanceof NorneRaAPIException);
        }
        // A failed request leaves nothing in the cache for that retail.
        assertNull(new RetailCache(context, "nowhere").getRetailMaps());
    }
}
