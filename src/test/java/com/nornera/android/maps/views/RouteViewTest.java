package com.nornera.android.maps.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.nornera.android.models.RetailMap;
import com.nornera.android.private_.Graph;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.nornera.android.resources.ui.views.MapImageViewTest.floor;
import static com.nornera.android.resources.ui.views.MapImageViewTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Routes on the navigation graph of the stand-in's test retail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteViewTest
{
    private RouteView view;
    private RetailMap ground;
    private RetailMap first;

    @Before
    public void setUp() throws Exception
    {
        List<RetailMap> maps = RetailMap.parseListFromJSON(new JSONObject(read("retail_maps.json")));
        first = maps.get(0);
        ground = maps.get(1);
        view = new RouteView(RuntimeEnvironment.getApplication());
        view.setMap(ground, floor("m0"));
    }

    @Test
    public void tracesARouteAndFollowsTheUserToTheGoal() throws Exception
    {
        assertFalse(view.hasRoute());
        assertEquals(RouteView.NO_ROUTE, view.traceRoute(new PointF(80, 150), ground, new PointF(320, 230), ground));

        view.setGraph(Graph.parse(new JSONObject(read("navigation_graph.json"))));
        assertTrue(view.hasRoute());
        assertEquals(RouteView.GOAL_REACHED, view.traceRoute(new PointF(318, 228), ground, new PointF(320, 230), ground));
        assertEquals(RouteView.ROUTE_TRACED, view.traceRoute(new PointF(80, 150), ground, new PointF(320, 230), ground));
        // fitted to the legs through g1, g2 and g3, with a margin
        assertTrue(view.hasRealDimens());
        assertEquals(40, view.getRealX(), 0.1);
        assertEquals(240 + 80, view.getRealWidth(), 0.1);

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.setRouteColor(Color.RED);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(250, 150));
        assertEquals(Color.RED, bitmap.getPixel(320, 200));
        assertEquals(0, bitmap.getPixel(250, 100));

        assertEquals(80, view.updateProgress(new PointF(320, 150), ground));
        assertEquals(2, view.updateProgress(new PointF(320, 228), ground));
        // nothing of the route is left on the other floor
        assertEquals(0, view.updateProgress(new PointF(80, 150), first));
    }

    @Test
    public void routesToAnotherFloorByTheStairs() throws Exception
    {
        view.setGraph(Graph.parse(new JSONObject(read("navigation_graph.json"))));
        assertEquals(RouteView.ROUTE_TRACED, view.traceRoute(new PointF(80, 150), ground, new PointF(80, 70), first));
        // from the stairs (g2, s1) on, what is left is on the first floor: 120 to g4, 80 to the store
        assertEquals(200, view.updateProgress(new PointF(200, 150), first));

        view.setGraph(null);
        assertFalse(view.hasRoute());
        assertEquals(0, view.updateProgress(new PointF(200, 150), first));
    }
}
