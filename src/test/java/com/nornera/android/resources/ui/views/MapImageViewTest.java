/*
 * Loads the test mall's retail maps and floor SVGs from files under MALL and shows them in a
 * MapImageView under native graphics. The tests check drawn pixel colours, store lookup by point,
 * hall and highlight colours, clearing the selection, and the rejection of a malformed floor SVG.
 * setUp parses retail_maps.json into the two floors. The static helpers read, floor and stores are
 * public so other tests, such as SvgMapRendererTest, load the same files.
 */
package com.nornera.android.resources.ui.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.nornera.android.exception.MapInvalidImageException;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The floors of the stand-in's test retail (stubs/data/retail/mall-1) in a MapImageView.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapImageViewTest
{
    /**
     * Paths are joined to this by plain concatenation and resolved against the working directory,
     * so the value must end in a slash.
     */
    static final String MALL = "stubs/data/retail/mall-1/";

    private MapImageView view;
    private RetailMap ground;
    private RetailMap upper;

    public static String read(String file) throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(MALL + file)), StandardCharsets.UTF_8);
    }

    public static MapSvgObject floor(String mapId) throws Exception
    {
        return new MapSvgObject(Files.readAllBytes(Paths.get(MALL + mapId + ".svg")));
    }

    public static List<Store> stores() throws Exception
    {
        List<Store> stores = Store.parseListFromJSON(new JSONObject(read("areas.json")));
        // a store not placed on any map yet
        stores.add(0, new Store(new JSONObject("{\"id\": \"100\", \"name\": \"Kiosk\"}")));
        // The extra store with id 100 sits at index 0 and belongs to no shape, so lookups must
        // skip a store without a shape.
        return stores;
    }

    @Before
    public void setUp() throws Exception
    {
        view = new MapImageView(RuntimeEnvironment.getApplication());
        List<RetailMap> maps = RetailMap.parseListFromJSON(new JSONObject(read("retail_maps.json")));
        // Index 0 is taken as the upper floor and index 1 as the ground, so the file's order
        // decides which RetailMap each SVG is paired with.
        upper = maps.get(0);
        ground = maps.get(1);
    }

    private int pixel(int x, int y)
    {
        // With UNSPECIFIED specs the view takes its own size from the map, 400 wide on the ground
        // floor. The method lays the view out at that size, draws it into a bitmap of the same
        // size and reads one pixel. It redraws on every call, so it always reflects the latest
        // setters.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void showsTheFloorAndFindsTheTappedStore() throws Exception
    {
        view.setMap(ground, floor("m1-f0"));
        view.setStores(stores());

        assertTrue(view.hasRealDimens());
        assertEquals(400, view.getRealWidth(), 0);
        // (5, 250) is hall, drawn in the default grey, and (100, 130) is inside a store, drawn in
        // that store's own fill.
        assertEquals(Color.parseColor("#DDDDDD"), pixel(5, 250));
        assertEquals(Color.parseColor("#E59933"), pixel(100, 130));

        // a rounded corner, and a shape moved by its own transform
        assertEquals("Book Shop", view.findStoreAt(new PointF(30, 30)).getName());
        // (21, 21) is inside the shape's bounding box but outside its rounded edge, so it finds no
        // store, while (30, 30) does.
        assertNull(view.findStoreAt(new PointF(21, 21)));
        assertEquals("Cafe", view.findStoreAt(new PointF(370, 80)).getName());
        assertNull(view.findStoreAt(new PointF(210, 80)));
        // the hall is never a store
        assertNull(view.findStoreAt(new PointF(200, 250)));

        // setStores is not called again after the map changes, yet the upper floor's names are
        // found, so the store list outlives setMap.
        view.setMap(upper, floor("m1-f1"));
        assertEquals("Shoe Store", view.findStoreAt(new PointF(170, 130)).getName());
        assertEquals("Toy Corner", view.findStoreAt(new PointF(340, 120)).getName());
        // (345, 125) lies just beyond Toy Corner's edge, five units from a point inside it.
        assertNull(view.findStoreAt(new PointF(345, 125)));
    }

    @Test
    public void appliesColoursAndClearsTheHighlight() throws Exception
    {
        // colours and taps may come before the map
        view.setHallColor(Color.YELLOW);
        view.onTap(new PointF(100, 80));
        view.setMap(ground, floor("m1-f0"));
        view.setStores(stores());
        // The hall colour set before any map still applies once the map arrives.
        assertEquals(Color.YELLOW, pixel(5, 250));

        view.setHighlightColor(Color.RED);
        view.onTap(new PointF(100, 80));
        // The tap at (100, 80) selects the store that also covers (100, 130), so that pixel now
        // shows the highlight colour.
        assertEquals(Color.RED, pixel(100, 130));

        // once deselected, the store has its own colour again when the map is drawn anew
        view.resetSelection();
        // pixel draws again, so this hall colour is in effect for the check below.
        view.setHallColor(Color.BLUE);
        assertEquals(Color.parseColor("#E59933"), pixel(100, 130));
        assertEquals(Color.BLUE, pixel(5, 250));
    }

    @Test
    public void refusesAFloorWithoutItsSize()
    {
        // The floor group has m_x, m_y and m_w but no m_h, so the MapSvgObject constructor must
        // throw MapInvalidImageException; fail() runs only if it does not.
        String svg = "<svg width=\"10px\" height=\"10px\"><g id=\"floor.0\" m_x=\"0\" m_y=\"0\" m_w=\"10\"/></svg>";
        try
        {
            new MapSvgObject(svg.getBytes(StandardCharsets.UTF_8));
            fail();
        }
        catch (MapInvalidImageException expected)
        {
        }
    }
}
