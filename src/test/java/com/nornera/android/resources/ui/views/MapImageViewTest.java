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
 * The floor of the stand-in's test retail (stubs/data/retails/mall) in a MapImageView.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapImageViewTest
{
    static final String MALL = "stubs/data/retails/mall/";

    private MapImageView view;
    private RetailMap ground;

    public static String read(String file) throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(MALL + file)), StandardCharsets.UTF_8);
    }

    public static MapSvgObject floor(String mapId) throws Exception
    {
        return new MapSvgObject(Files.readAllBytes(Paths.get(MALL + "retail_maps/" + mapId + ".svg")));
    }

    public static List<Store> stores() throws Exception
    {
        return Store.parseListFromJSON(new JSONObject(read("areas.json")));
    }

    @Before
    public void setUp() throws Exception
    {
        view = new MapImageView(RuntimeEnvironment.getApplication());
        ground = RetailMap.parseListFromJSON(new JSONObject(read("retail_maps.json"))).get(1);
    }

    private int pixel(int x, int y)
    {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void showsTheFloorAndFindsTheTappedStore() throws Exception
    {
        view.setMap(ground, floor("m0"));
        view.setStores(stores());

        assertTrue(view.hasRealDimens());
        assertEquals(400, view.getRealWidth(), 0);
        assertEquals(Color.parseColor("#EEEEEE"), pixel(5, 150));
        assertEquals(Color.parseColor("#90CAF9"), pixel(25, 110));

        assertEquals("Books", view.findStoreAt(new PointF(30, 30)).getName());
        // a rounded corner, a shape moved by its own transform, a circle
        assertEquals("Cafe", view.findStoreAt(new PointF(270, 30)).getName());
        assertNull(view.findStoreAt(new PointF(262, 22)));
        assertEquals("Shoes", view.findStoreAt(new PointF(130, 200)).getName());
        assertEquals("Toys", view.findStoreAt(new PointF(350, 250)).getName());
        assertNull(view.findStoreAt(new PointF(282, 192)));
        // the hall is never a store
        assertNull(view.findStoreAt(new PointF(200, 150)));
    }

    @Test
    public void appliesColoursAndClearsTheHighlight() throws Exception
    {
        view.setHallColor(Color.YELLOW);
        view.setMap(ground, floor("m0"));
        view.setStores(stores());
        assertEquals(Color.YELLOW, pixel(5, 150));

        view.setHighlightColor(Color.RED);
        view.onTap(new PointF(30, 30));
        assertEquals(Color.RED, pixel(25, 110));

        view.resetSelection();
        view.setStoresColor(Color.GREEN);
        assertEquals(Color.GREEN, pixel(25, 110));
        assertEquals(Color.YELLOW, pixel(5, 150));
    }

    @Test
    public void refusesAFloorWithoutItsSize()
    {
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
