/*
 * Tests IndoorMapView in a Robolectric activity with native graphics, against retails served by
 * the test server. It covers loading and floor changes, taps, pans and zooms, the user marker,
 * route tracing, colours, and options that switch interaction off. Results arrive asynchronously,
 * so await() sleeps and drains the main looper until a condition holds. The listener records every
 * load event in loaded, as a string of map ids or as the exception. Touch helpers turn map
 * coordinates into screen pixels from the MapImageView child's translation and scale, drawing
 * first so these match the latest frame.
 */
package com.nornera.android.maps.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.R;
import com.nornera.android.TestServer;
import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.maps.MapViewLoadListener;
import com.nornera.android.models.Location;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.SdkInitializer;
import com.nornera.android.resources.ui.views.MapImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * IndoorMapView in an activity, loading the stand-in's test retails (see stubs RetailArea).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndoorMapViewTest
{
    private IndoorMapView view;
    private final List<Object> loaded = new ArrayList<Object>();
    private final List<Store> clicked = new ArrayList<Store>();
    private final MapViewLoadListener listener = new MapViewLoadListener()
    {
        @Override
        public void onRetailLoadFinished(Retail retail, List<RetailMap> maps)
        {
            // Joins the first and last map ids, so a two-floor retail gives "m1-f0,m1-f1" and a
            // single-floor retail gives "m3-f0,m3-f0".
            loaded.add(maps.get(0).getId() + "," + maps.get(maps.size() - 1).getId());
        }

        @Override
        public void onRetailMapLoadFinished(RetailMap map)
        {
            loaded.add(map.getId());
        }

        @Override
        public void onLoadError(NorneRaAPIException e)
        {
            loaded.add(e);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        TestServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NorneRaOptions options = NorneRaOptions.newInstance(activity);
        options.setMapsKey("maps-key", "maps-secret");
        SdkInitializer.initialize(activity, options, DevModeChecker.ErrorCategory.SDK);
        view = new IndoorMapView(activity);
        view.setOnStoreClickListener(new IndoorMapView.OnStoreClickListener()
        {
            @Override
            public void onStoreClick(Store store)
            {
                clicked.add(store);
            }
        });
        activity.setContentView(view);
        idle(0);
    }

    private static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Checks up to 3000 times, 10 ms apart (about 30 s), draining the main looper each round, and
     * fails if the condition never holds.
     */
    private static void await(Callable<Boolean> condition) throws Exception
    {
        boolean met = condition.call();
        for (int i = 0; i < 3000 && !met; i++)
        {
            Thread.sleep(10);
            idle(0);
            met = condition.call();
        }
        assertTrue(met);
    }

    private void awaitLoaded(final Object event) throws Exception
    {
        await(() -> loaded.contains(event));
    }

    /** Shows the ground floor of a retail. */
    private void show(String retailId) throws Exception
    {
        // Waits for the retail event first. setNextFloor then shows the ground floor, whose id is
        // derived from the retail id: "mall-1" gives "m1-f0".
        view.setRetailById(retailId, listener);
        await(() -> !loaded.isEmpty());
        view.setNextFloor();
        awaitLoaded(retailId.replace("mall-", "m") + "-f0");
    }

    private Bitmap draw()
    {
        // Sized from the view, so the view must already be laid out; createBitmap rejects a width
        // or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The screen point of a map point, as the view last drew the map. */
    private float[] screen(float x, float y)
    {
        draw();
        View map = child(MapImageView.class);
        // Screen = translation + map point × scale. For example, translation 10 and scale 2 put
        // map x 100 at screen x 210.
        return new float[]{map.getTranslationX() + x * map.getScaleX(), map.getTranslationY() + y * map.getScaleY()};
    }

    private int pixel(float x, float y)
    {
        float[] point = screen(x, y);
        // screen() draws once to refresh the transform, and this second draw gives the pixels that
        // are read.
        return draw().getPixel((int) point[0], (int) point[1]);
    }

    private View child(Class<?> type)
    {
        for (int i = 0; i < view.getChildCount(); i++)
        {
            if (type.isInstance(view.getChildAt(i)))
            {
                return view.getChildAt(i);
            }
        }
        return null;
    }

    private String text(int id)
    {
        TextView text = view.findViewById(id);
        // Returns null both when the view is absent and when it is hidden, so tests can assert
        // that a label has gone.
        return text == null || !text.isShown() ? null : text.getText().toString();
    }

    private void touch(int action, long downTime, long time, float[] point)
    {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, point[0], point[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at a map point, confirmed as a single tap. */
    private void tap(float x, float y)
    {
        float[] point = screen(x, y);
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, time, time, point);
        touch(MotionEvent.ACTION_UP, time, time + 50, point);
        // Waiting longer than the platform's double-tap timeout lets the gesture detector confirm
        // a single tap.
        idle(400);
    }

    private void doubleTap(float[] point)
    {
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, time, time, point);
        touch(MotionEvent.ACTION_UP, time, time + 50, point);
        // The second press comes 150 ms after the first, inside the double-tap window.
        touch(MotionEvent.ACTION_DOWN, time + 150, time + 150, point);
        // the finger moves a little, and frames are drawn, before it lifts
        touch(MotionEvent.ACTION_MOVE, time + 150, time + 170, new float[]{point[0] + 2, point[1]});
        // Frames are drawn between the move and the lift, so any zoom animation gets to run before
        // the gesture ends.
        idle(100);
        draw();
        touch(MotionEvent.ACTION_UP, time + 150, time + 200, point);
        idle(400);
        draw();
    }

    /** A slow drag to the left, so that it does not fling. */
    private void dragLeft(float[] point, float distance)
    {
        long time = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, time, time, point);
        for (int i = 1; i <= 4; i++)
        {
            // With a distance of 60, the finger sits at −15, −30, −45 and −60, 100 ms apart.
            touch(MotionEvent.ACTION_MOVE, time, time + 100 * i, new float[]{point[0] - distance * i / 4, point[1]});
        }
        // The finger holds still for 600 ms before lifting, so the velocity at lift is near zero.
        touch(MotionEvent.ACTION_MOVE, time, time + 1000, new float[]{point[0] - distance, point[1]});
        touch(MotionEvent.ACTION_UP, time, time + 1010, new float[]{point[0] - distance, point[1]});
        idle(400);
    }

    private void setUser(float x, float y, int floor)
    {
        idle(20);
        view.setUserLocation(new Location(x, y, floor, null, null, "mall-1", null, null, null));
    }

    @Test
    public void loadsARetailAndChangesFloors() throws Exception
    {
        // a retail replaced before its maps came is not loaded
        view.setRetailById("mall-3", listener);
        show("mall-1");
        // The first event belongs to mall-1, so the mall-3 retail set just before it produced
        // nothing.
        assertEquals("m1-f0,m1-f1", loaded.get(0));
        assertTrue(view.isRetailLoaded());
        assertTrue(view.hasNextFloor());
        assertFalse(view.hasPreviousFloor());

        // a map shown too small is brought back to the floor's fit, less 0.05
        view.scaleTo(0.3f, 0, 0);
        view.setNextFloor();
        awaitLoaded("m1-f1");
        assertFalse(view.hasNextFloor());
        // The floor measures 400 by 300 map units. On an 800×480 view, for example, fit = min(2,
        // 1.6) = 1.6, so the expected scale is 1.55.
        float fit = Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        assertEquals(fit - .05f, view.getTotalScaled(), 0.01);
        view.setPreviousFloor();
        // Four events: the retail, then m1-f0, m1-f1, and m1-f0 again.
        await(() -> loaded.size() == 4 && view.hasNextFloor());

        // the floors and the route graph of the retail set before are not this one's, nor is a
        // floor of it that comes after the switch
        view.setNextFloor();
        // Spins until the main looper has work pending from the floor load, so the retail is
        // switched while that result is still undelivered.
        for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
        {
            Thread.sleep(10);
        }
        view.setRetailById("mall-3", listener);
        idle(0);
        // Right after the switch, the new retail's floors are not yet known.
        assertFalse(view.hasNextFloor());
        view.setNextFloor();
        awaitLoaded("m3-f0,m3-f0");
        await(() -> String.valueOf(loaded).contains("RouteUnavailableException"));
        assertEquals(2, view.traceRoute(new PointF(100, 200), new RetailMap(), new PointF(300, 200), new RetailMap()));

        // a retail without maps is an error
        view.setRetailById("mall-2", listener);
        // The error's message names the retail, and it reaches the listener's onLoadError.
        await(() -> String.valueOf(loaded).contains("mall-2 has no maps"));
    }

    @Test
    public void tapsStoresPansAndZooms() throws Exception
    {
        // without a listener the stores still come
        Retail retail = new Retail();
        retail.setId("mall-1");
        final RetailMap ground = new RetailMap();
        ground.setId("m1-f0");
        view.setRetail(retail);
        // setRetail has no listener, so setRetailMap is called again each round until the map
        // reports loaded.
        await(() -> {
            view.setRetailMap(ground);
            return view.hasRetailMapLoaded();
        });
        // The tap is retried until the store click is heard, because the stores may not have
        // arrived yet.
        await(() -> {
            tap(100, 80);
            return !clicked.isEmpty();
        });
        assertEquals("Book Shop", clicked.get(0).getName());
        assertEquals("Book Shop", text(R.id.ilm_balloon_title));
        // A tap on the hall away from any store removes the balloon.
        tap(200, 250);
        assertNull(child(BalloonView.class));

        float scale = view.getTotalScaled();
        doubleTap(new float[]{view.getWidth() / 2f, view.getHeight() / 2f});
        // Each double tap adds 0.5 to the total scale.
        assertEquals(scale + .5f, view.getTotalScaled(), 0.01);

        // the gap between the two stores moves to the Cafe
        float[] gap = screen(200, 80);
        dragLeft(gap, 60);
        // Tapping the same screen point after the drag, with no recomputation from map
        // coordinates, checks that the map moved under the finger.
        touch(MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), gap);
        touch(MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 50, gap);
        idle(400);
        assertEquals("Cafe", clicked.get(clicked.size() - 1).getName());

        // zooming out stops at the floor's fit, less 0.05
        float fit = Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        // Four zoom-outs, each given 300 ms and a drawn frame; however many are applied, the scale
        // stops at the fit less 0.05.
        for (int i = 0; i < 4; i++)
        {
            view.zoomFadeOut();
            idle(300);
            draw();
        }
        assertEquals(fit - .05f, view.getTotalScaled(), 0.01);
    }

    @Test
    public void showsTheUserAndTracesRoutes() throws Exception
    {
        show("mall-1");
        // The marker is shown only while the user's floor matches the shown floor, 0 here.
        setUser(100, 200, 0);
        assertTrue(child(UserPositionView.class) != null);
        setUser(100, 200, 1);
        assertNull(child(UserPositionView.class));

        // the user upstairs, the Cafe on the ground floor
        await(() -> {
            // The Cafe is at map point (300, 80).
            tap(300, 80);
            return text(R.id.ilm_balloon_title) != null;
        });
        await(() -> {
            // With the user on floor 1 and the ground floor shown, the balloon's button gives a
            // message naming both floors instead of starting a route.
            view.findViewById(R.id.ilm_balloon_button).performClick();
            return "You are on Upper floor; this map shows Ground floor".equals(text(R.id.ilm_balloon_message));
        });

        // Back on the ground floor, the button starts a route: the close-route label shows
        // "Navigating…" and the balloon is removed.
        setUser(100, 200, 0);
        view.setRouteColor(Color.BLUE);
        await(() -> {
            view.findViewById(R.id.ilm_balloon_button).performClick();
            return text(R.id.ilm_close_route_label) != null;
        });
        assertEquals("Navigating…", text(R.id.ilm_close_route_label));
        assertNull(child(BalloonView.class));
        tap(100, 80);

        Bitmap bitmap = draw();
        try (FileOutputStream out = new FileOutputStream("target/indoor-map-view.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the hall between the stores, the Book Shop, the route and the balloon over the Book Shop
        assertEquals(Color.parseColor("#DDDDDD"), pixel(200, 100));
        assertEquals(Color.parseColor("#E59933"), pixel(100, 130));
        assertEquals(Color.BLUE, pixel(150, 200));
        assertEquals(Color.WHITE, pixel(100, 77));

        // (300, 82) is next to the Cafe, the route's destination, so the label switches to the
        // arrival text. The close button then hides it.
        setUser(300, 82, 0);
        assertEquals("You have arrived", text(R.id.ilm_close_route_label));
        view.findViewById(R.id.ilm_close_route_button).performClick();
        assertNull(text(R.id.ilm_close_route_label));
    }

    @Test
    public void tellsWhenARetailHasNoRoutes() throws Exception
    {
        show("mall-3");
        setUser(100, 200, 0);
        await(() -> {
            tap(100, 80);
            return text(R.id.ilm_balloon_title) != null;
        });
        view.findViewById(R.id.ilm_balloon_button).performClick();
        // mall-3 has no route graph, so the button gives this message, and it is gone once 3000 ms
        // have passed.
        assertEquals("No route is available here", text(R.id.ilm_balloon_message));
        idle(3000);
        assertNull(text(R.id.ilm_balloon_message));
    }

    @Test
    public void appliesOptionsAndColoursAndLoadsAgainAfterClear() throws Exception
    {
        IndoorMapView.Options options = IndoorMapView.Options.defaultOptions();
        // Every gesture option is off, and routes are disabled too.
        options.setUserInteractionEnabled(false);
        options.setZoomEnabled(false);
        options.setTranslationEnabled(false);
        options.setRouteEnabled(false);
        view.setOptions(options);
        view.setHallColor(Color.YELLOW);
        view.setStoreColor(Color.GREEN);
        show("mall-1");
        // The hall and store colours set before loading are applied to the drawn map.
        assertEquals(Color.YELLOW, pixel(200, 280));
        assertEquals(Color.GREEN, pixel(100, 130));

        float scale = view.getTotalScaled();
        float[] bookShop = screen(100, 80);
        doubleTap(bookShop);
        dragLeft(bookShop, 60);
        tap(100, 80);
        // With the options off, a double tap, a drag and a tap change neither the scale nor the
        // offset, and no store click is reported.
        assertEquals(scale, view.getTotalScaled(), 0.01);
        assertEquals(bookShop[0], screen(100, 80)[0], 0.01);
        assertTrue(clicked.isEmpty());

        // After clear(), the same view loads the retail again with fresh options. With routes
        // disabled, the balloon button gives the same no-route message as a retail without a route
        // graph.
        view.clear();
        options = IndoorMapView.Options.defaultOptions();
        options.setRouteEnabled(false);
        view.setOptions(options);
        loaded.clear();
        show("mall-1");
        setUser(100, 200, 0);
        await(() -> {
            tap(100, 80);
            return text(R.id.ilm_balloon_title) != null;
        });
        view.findViewById(R.id.ilm_balloon_button).performClick();
        assertEquals("No route is available here", text(R.id.ilm_balloon_message));
    }
}
