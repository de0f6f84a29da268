/*
 * Checks RouteView under Robolectric with native graphics. setUp parses two retail maps from a
 * JSON fixture and shows the ground map on floor m1-f0. The tests then give the view a navigation
 * graph, trace routes on one floor and between floors, draw the route into a bitmap and read the
 * remaining length back from updateProgress. In these tests hasRoute is true only while a graph is
 * set, and tracing needs one.
 */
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
        // The fixture lists the first floor before the ground floor, so index 0 is the first floor
        // and index 1 is the ground floor.
        List<RetailMap> maps = RetailMap.parseListFromJSON(new JSONObject(read("retail_maps.json")));
        first = maps.get(0);
        ground = maps.get(1);
        view = new RouteView(RuntimeEnvironment.getApplication());
        // floor and read are helpers shared from MapImageViewTest; the view works in the
        // coordinates of the ground map.
        view.setMap(ground, floor("m1-f0"));
    }

    @Test
    public void tracesARouteAndFollowsTheUserToTheGoal() throws Exception
    {
        assertFalse(view.hasRoute());
        // With no graph there is nothing to route on, so tracing answers NO_ROUTE.
        assertEquals(RouteView.NO_ROUTE, view.traceRoute(new PointF(100, 200), ground, new PointF(300, 80), ground));

        view.setGraph(Graph.parse(new JSONObject(read("navigation_graph.json"))));
        assertTrue(view.hasRoute());
        // A start about 2.83 units from the goal, the distance from (298, 78) to (300, 80), counts
        // as already arrived.
        assertEquals(RouteView.GOAL_REACHED, view.traceRoute(new PointF(298, 78), ground, new PointF(300, 80), ground));
        // to the Cafe's label point, by the corridor nodes g1, g2 and g3
        assertEquals(RouteView.ROUTE_TRACED, view.traceRoute(new PointF(100, 200), ground, new PointF(300, 80), ground));
        // After a trace the view takes its real bounds from the route with a margin: x = 100 - 40
        // = 60, and width = 200 + 80 = 280, so the right edge is 300 + 40 = 340.
        assertTrue(view.hasRealDimens());
        assertEquals(100 - 40, view.getRealX(), 0.1);
        assertEquals(200 + 80, view.getRealWidth(), 0.1);

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.setRouteColor(Color.RED);
        view.draw(new Canvas(bitmap));
        // The bitmap is read at map coordinates: (250, 200) lies on the horizontal leg from the
        // start and (300, 120) on the vertical leg up to the goal.
        assertEquals(Color.RED, bitmap.getPixel(250, 200));
        assertEquals(Color.RED, bitmap.getPixel(300, 120));
        // (250, 150) lies between the two legs, off the route, so it stays transparent.
        assertEquals(0, bitmap.getPixel(250, 150));

        // From the corner at (300, 200), what is left is the 120 units up to y = 80.
        assertEquals(120, view.updateProgress(new PointF(300, 200), ground));
        // Two units below the goal, 2 units remain.
        assertEquals(2, view.updateProgress(new PointF(300, 82), ground));
        // nothing of the route is left on the other floor
        assertEquals(0, view.updateProgress(new PointF(100, 200), first));
    }

    @Test
    public void routesToAnotherFloorByTheStairs() throws Exception
    {
        view.setGraph(Graph.parse(new JSONObject(read("navigation_graph.json"))));
        // to the Shoe Store upstairs
        assertEquals(RouteView.ROUTE_TRACED, view.traceRoute(new PointF(100, 200), ground, new PointF(100, 80), first));
        // from the stairs (g2, s1) on, what is left is upstairs: 100 to u1, 120 to the store
        assertEquals(220, view.updateProgress(new PointF(200, 200), first));

        // Dropping the graph also drops the traced route, so progress falls back to 0.
        view.setGraph(null);
        assertFalse(view.hasRoute());
        assertEquals(0, view.updateProgress(new PointF(200, 200), first));
    }
}
