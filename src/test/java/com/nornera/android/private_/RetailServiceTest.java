package com.nornera.android.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.TestServer;
import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.exception.util.ExceptionMapping;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.android.resources.exception.NorneRaException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RetailServiceTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        NorneRaOptions options = NorneRaOptions.newInstance(context);
        options.setMapsKey("maps-key", "maps-secret");
        SdkInitializer.initialize(context, options, DevModeChecker.ErrorCategory.SDK);
    }

    /** Hands the result to the main thread as NorneRa does, and keeps what the main thread got. */
    static class MainThreadResult<T> implements ResultListener<T> {
        Object value;
        boolean done;

        @Override
        public void onSuccess(final T response) {
            TaskScheduler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    finish(response);
                }
            });
        }

        @Override
        public void onError(final NorneRaException error) {
            TaskScheduler.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    finish(ExceptionMapping.parseException(error));
                }
            });
        }

        private void finish(Object result) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            value = result;
            done = true;
        }

        Object await() throws InterruptedException {
            for (int i = 0; i < 1000 && !done; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", done);
            return value;
        }
    }

    @Test
    public void retailsAreListed() throws Exception {
        MainThreadResult<List<Retail>> result = new MainThreadResult<>();
        RetailService.requestRetails(context, result);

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
        MainThreadResult<List<RetailMap>> result = new MainThreadResult<>();
        RetailService.requestMaps(context, "mall-1", result);

        List<?> maps = (List<?>) result.await();
        assertEquals(2, maps.size());
        RetailMap upper = (RetailMap) maps.get(0);
        assertEquals("m1-f1", upper.getId());
        assertEquals(1, upper.getFloor());
        assertEquals("Ground floor", ((RetailMap) maps.get(1)).getName());
        assertEquals(maps, new RetailCache(context, "mall-1").getRetailMaps());
    }

    @Test
    public void storesAreListedWithTheirShapesAndCategories() throws Exception {
        MainThreadResult<List<Store>> result = new MainThreadResult<>();
        RetailService.requestStores(context, "mall-1", Locale.US, result);

        List<?> stores = (List<?>) result.await();
        assertEquals(4, stores.size());
        Store toys = (Store) stores.get(3);
        assertEquals("202", toys.getId());
        assertEquals("store.202", toys.getSvgId());
        assertEquals("m1-f1", toys.getRetailMapId());
        assertEquals(1.5708f, toys.getTextRectAngle(), 1e-6f);
        assertEquals(300f, toys.getPoint().x, 0f);
        assertEquals("other", toys.getCategories().get(1).getId());
        assertEquals(4, new RetailCache(context, "mall-1").getStores().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapImageIsAFloorWithItsStores() throws Exception {
        MainThreadResult<MapSvgObject> result = new MainThreadResult<>();
        RetailService.requestMapImage(context, "mall-1", "m1-f1", true, result);

        MapSvgObject map = (MapSvgObject) result.await();
        assertEquals(400f, map.getFloorWidth(), 0f);
        assertEquals("store.201", map.findNameAt(new PointF(100, 80)));
        assertEquals("store.202", map.findNameAt(new PointF(300, 100)));
        assertEquals(2, map.getStores().size());
        MapSvgObject cached = new RetailCache(context, "mall-1").getMapSvg("m1-f1");
        assertNotSame(map, cached);
        assertEquals("store.202", cached.findNameAt(new PointF(300, 100)));
    }

    @Test
    public void imageAndThumbnailAreBitmaps() throws Exception {
        MainThreadResult<Bitmap> image = new MainThreadResult<>();
        RetailService.requestRetailImage(context, "mall-1", true, image);
        Bitmap bitmap = (Bitmap) image.await();
        assertEquals(48, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());

        MainThreadResult<Bitmap> thumb = new MainThreadResult<>();
        RetailService.requestRetailImageThumbnail(context, "mall-2", true, thumb);
        assertEquals(16, ((Bitmap) thumb.await()).getWidth());
    }

    @Test
    public void unknownRetailOrMapFailsEveryCall() throws Exception {
        MainThreadResult<List<RetailMap>> maps = new MainThreadResult<>();
        RetailService.requestMaps(context, "nowhere", maps);
        MainThreadResult<List<Store>> stores = new MainThreadResult<>();
        RetailService.requestStores(context, "nowhere", Locale.US, stores);
        MainThreadResult<MapSvgObject> svg = new MainThreadResult<>();
        RetailService.requestMapImage(context, "mall-1", "m9", false, svg);
        MainThreadResult<Bitmap> image = new MainThreadResult<>();
        RetailService.requestRetailImage(context, "nowhere", false, image);
        MainThreadResult<Bitmap> thumb = new MainThreadResult<>();
        RetailService.requestRetailImageThumbnail(context, "nowhere", false, thumb);

        for (MainThreadResult<?> result : new MainThreadResult<?>[] {maps, stores, svg, image, thumb}) {
            assertTrue(result.await() instanceof NorneRaAPIException);
        }
        assertNull(new RetailCache(context, "nowhere").getRetailMaps());
    }
}
