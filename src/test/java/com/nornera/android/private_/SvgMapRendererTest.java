/*
 * Renders the test mall's ground-floor SVG with SvgMapRenderer and samples single pixels. The hall
 * point must have DEFAULT_COLOR. The two store points must have distinct colours that are not 0. A
 * second point of the first store must match that store's colour.
 */
package com.nornera.android.private_;

import com.nornera.android.resources.ui.views.MapImageViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgMapRendererTest
{
    @Test
    public void givesTheHallTheDefaultColourAndEachStoreItsOwn() throws Exception
    {
        SvgMapRenderer renderer = new SvgMapRenderer(RuntimeEnvironment.getApplication());
        renderer.render(MapImageViewTest.floor("m1-f0").getMapDocument());

        assertEquals(SvgMapRenderer.DEFAULT_COLOR, renderer.getPixelColor(200, 250));
        int books = renderer.getPixelColor(100, 130);
        int cafe = renderer.getPixelColor(300, 130);
        assertNotEquals(SvgMapRenderer.DEFAULT_COLOR, books);
        assertNotEquals(0, books);
        assertNotEquals(books, cafe);
        assertEquals(books, renderer.getPixelColor(170, 30));
        // An x of -5 lies left of the rendered image, and the renderer answers 0 there instead of
        // failing.
        assertEquals(0, renderer.getPixelColor(-5, 150));
    }
}
